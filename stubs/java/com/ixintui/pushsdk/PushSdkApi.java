// Stand-in for the ixintui push SDK. No push service runs on this host: register answers, as the
// service would, with a "com.ixintui.action.RESULT" broadcast to the app, here carrying an error code
// and no push token; tags are not kept anywhere. Pushes themselves arrive only when a run or test
// plays the service's part by sending the "com.ixintui.action.*" broadcasts.
package com.ixintui.pushsdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class PushSdkApi {

    public static void register(Context context, int appKey, String channel, String custom) {
        Intent intent = new Intent("com.ixintui.action.RESULT");
        intent.setPackage(context.getPackageName());
        intent.putExtra("com.ixintui.COMMAND", "register");
        intent.putExtra("com.ixintui.CODE", -1);
        intent.putExtra("com.ixintui.ERROR", "no push service available");
        context.sendBroadcast(intent);
    }

    public static void addTags(Context context, List<Short> tags) {
        Log.w("PushSdkApi", "no push service available, tags not added: " + tags);
    }

    public static void deleteTags(Context context, List<Short> tags) {
        Log.w("PushSdkApi", "no push service available, tags not deleted: " + tags);
    }
}
