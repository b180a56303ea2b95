/*
 * Static wrappers that pass the application context and a fixed app key to the push SDK for
 * registration and tag changes.
 */
package qsbk.app.ye.push;

import com.ixintui.pushsdk.PushSdkApi;

import java.util.List;

import qsbk.app.ye.YeApplication;

public class PushApi {

    /** 推送服务分配的 app key */
    private static final int APPKEY = 0;

    /**
     * Nothing is returned here; the SDK's register result arrives later as a broadcast that
     * PushReceiver handles.
     */
    public static void register(String channel, String custom) {
        PushSdkApi.register(YeApplication.getAppContext(), APPKEY, channel, custom);
    }

    /** 添加标签 */
    public static void addTags(List<Short> tags) {
        PushSdkApi.addTags(YeApplication.getAppContext(), tags);
    }

    /** 删除标签 */
    public static void deleteTags(List<Short> tags) {
        PushSdkApi.deleteTags(YeApplication.getAppContext(), tags);
    }

}
