/*
 * Parses a channel detail reply into channelDetailResponse; with no accessors, callers read the
 * field directly.
 */
package qsbk.app.ye.model.bean;

import com.google.gson.reflect.TypeToken;

import qsbk.app.ye.model.BaseValueObject;

public class ChannelDetailValueObject extends BaseValueObject {
    public ChannelDetailResponse channelDetailResponse;

    @Override
    public void parseJson(String result) {
        channelDetailResponse = getResponse(result, new TypeToken<ChannelDetailResponse>() {
        });
    }

}
