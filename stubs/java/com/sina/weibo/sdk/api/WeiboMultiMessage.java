// Stand-in for the Weibo SDK's WeiboMultiMessage: text and picture of one Weibo post.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
    public TextObject textObject;
    public ImageObject imageObject;
}
