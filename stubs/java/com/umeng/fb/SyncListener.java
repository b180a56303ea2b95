// Stand-in for UMeng feedback's SyncListener: told on the main thread which user replies a sync sent
// and which developer replies it brought (null when the sync failed).
package com.umeng.fb;

import com.umeng.fb.model.Reply;

import java.util.List;

public interface SyncListener {
    void onSendUserReply(List<Reply> replyList);

    void onReceiveDevReply(List<Reply> replyList);
}
