/*
 * Parses a channel-creation reply into response through a TypeToken that keeps the concrete type.
 */
package qsbk.app.ye.model.bean;

import com.google.gson.reflect.TypeToken;

import qsbk.app.ye.model.BaseValueObject;

public class ChannelCreateValueObject extends BaseValueObject {
	
	public ChannelCreateResponse response;

	@Override
	public void parseJson(String result) {
		response = getResponse(result, new TypeToken<ChannelCreateResponse>() {
		});
	}

}
