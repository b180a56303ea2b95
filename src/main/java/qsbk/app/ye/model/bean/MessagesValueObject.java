/*
 * Parses a page of messages into messagesResponse.
 */
package qsbk.app.ye.model.bean;

import com.google.gson.reflect.TypeToken;

import java.util.List;

import qsbk.app.ye.model.BaseValueObject;

public class MessagesValueObject extends BaseValueObject {

	public MessagesResponse messagesResponse;

	@Override
	public void parseJson(String result) {
		messagesResponse = getResponse(result, new TypeToken<MessagesResponse>() {
		});
	}

	/**
	 * Unlike the other list responses, this flag is named hasMore; it starts true.
	 */
	public static class MessagesResponse extends BaseResponse {
		public List<Message> data;
		public int page;
		public boolean hasMore = true;
	}

}
