/*
 * Request for posting a comment. It stays on the base GET method and sends the content plus the
 * reply and reference ids, all fixed at construction.
 */
package qsbk.app.ye.network;

import java.util.HashMap;
import java.util.Map;

public class CommentReqAction extends BaseReqAction {

	private String mContent;

	private long mReplyId;
	private long mRefId;

	public CommentReqAction(String url, String content, long replyId, long refId) {
		super(url);
		mContent = content;
		mReplyId = replyId;
		mRefId = refId;
	}

	@Override
	public Map<String, String> buildRequestParams() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("content", mContent);
		// The ids go out as plain decimal strings; for example, replyId 0 is sent as "0".
		params.put("reply_to", Long.toString(mReplyId));
		params.put("ref_id",Long.toString(mRefId));
		return params;
	}
}
