/*
 * Parses an update-check reply whose nested type carries a message, a link and a version string
 * besides the common reply fields.
 */
package qsbk.app.ye.model.bean;

import com.google.gson.reflect.TypeToken;

import qsbk.app.ye.model.BaseValueObject;

/**
 * 更新
 */

public class UpdateValueObject extends BaseValueObject {



    public UpdateResponse updateResponse;

    @Override
    public void parseJson(String result) {
        updateResponse = getResponse(result, new TypeToken<UpdateResponse>() {
        });
    }

    public static class UpdateResponse extends BaseResponse {
        public String message;
        public String url;
        public String ver;
    }
}
