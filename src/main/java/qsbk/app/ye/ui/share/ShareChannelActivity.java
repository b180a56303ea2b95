/*
 * Fills the share sheet from a Channel. Its picture, description and id come from the channel
 * itself, while the text, link and caption come from its share object, and every share is logged
 * under "share_channel".
 */
package qsbk.app.ye.ui.share;

import qsbk.app.ye.model.bean.Channel;

/**
 * 频道分享
 */
public class ShareChannelActivity extends ShareActivity {

    /**
     * Every getter goes through this cast, which throws ClassCastException if the extra is not a
     * Channel.
     */
    private Channel getChannel() {
        return (Channel) obj;
    }

    @Override
    protected String getSharePicUrl() {
        return getChannel().pic_url;
    }

    @Override
    protected String getShareContent() {
        return getChannel().description;
    }

    @Override
    protected String getShareText() {
        return getChannel().share.getShareContent();
    }

    @Override
    protected String getShareUrl() {
        return getChannel().share.url;
    }

    @Override
    protected String getShareCaption() {
        return getChannel().share.caption;
    }

    @Override
    protected long getShareObjId() {
        return getChannel().id;
    }

    @Override
    protected String getShareStatEventId() {
        return "share_channel";
    }
}
