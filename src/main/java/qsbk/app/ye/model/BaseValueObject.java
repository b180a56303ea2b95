/*
 * Serializable holder for a parsed server response. parseJson uses Gson to turn a JSON string into
 * a BaseResponse, and the token and key accessors read from it, returning null when nothing has
 * been parsed. The generic helpers let subclasses parse their own types.
 */
package qsbk.app.ye.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.List;

import qsbk.app.ye.model.bean.BaseResponse;

public class BaseValueObject implements Serializable {
    public BaseResponse response;

    public void parseJson(String jsonStr) {
        response = getResponse(jsonStr, new TypeToken<BaseResponse>() {
        });

    }

    public <T> T getResponse(String jsonStr, TypeToken<T> typeToken) {
        Gson gson = new Gson();
        return gson.fromJson(jsonStr, typeToken.getType());
    }

    public <T> List<T> getListResponse(String jsonStr,
            TypeToken<List<T>> typeToken) {
        Gson gson = new Gson();
        return gson.fromJson(jsonStr, typeToken.getType());
    }

    public String toJson() {
        return null;
    }

    public String getToken() {
        return response != null ? response.token : null;
    }

    public boolean hasToken() {
        // A null token and an empty token both count as having no token.
        return response != null && !TextUtils.isEmpty(response.token);
    }

    public String getKey() {
        return response != null ? response.key : null;
    }

}
