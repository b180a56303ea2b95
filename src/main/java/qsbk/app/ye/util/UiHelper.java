/*
 * Static helpers that open the app's screens, load avatars into Fresco views, check login state,
 * throttle repeated clicks and tell whether the app is in the foreground. Most navigation methods
 * build an explicit Intent with the data as an extra, then start it plainly or for a result when a
 * non-negative request code is given. Many of them also cast the Context to Activity to set the
 * slide-in animation, so callers must pass an Activity. PreferenceUtils supplies the stored user
 * and token, and isValidURI decides whether loadAvatar uses the given URL or the bundled default.
 * The only mutable state is the click timestamp shared by every caller of isFastDoubleClick.
 */
package qsbk.app.ye.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.PowerManager;
import android.text.TextUtils;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import qsbk.app.ye.R;
import qsbk.app.ye.YeApplication;
import qsbk.app.ye.model.bean.Article;
import qsbk.app.ye.model.bean.Channel;
import qsbk.app.ye.model.bean.User;
import qsbk.app.ye.ui.MsgNotifyActivity;
import qsbk.app.ye.ui.WebViewActivity;
import qsbk.app.ye.ui.base.BrowseLargeImageActivity;
import qsbk.app.ye.ui.channel.ChannelDetailActivity;
import qsbk.app.ye.ui.fb.CustomFeedbackActivity;
import qsbk.app.ye.ui.login.LoginActivity;
import qsbk.app.ye.ui.more.LocalFavoriteActivity;
import qsbk.app.ye.ui.more.SettingActivity;
import qsbk.app.ye.ui.share.ShareChannelActivity;
import qsbk.app.ye.ui.share.ShareVideoActivity;
import qsbk.app.ye.ui.user.FavouriteChannelActivity;
import qsbk.app.ye.ui.user.UserListActivity;
import qsbk.app.ye.ui.user.UserPageActivity;
import qsbk.app.ye.ui.video.VideoDetailActivity;

public class UiHelper {

    /**
     * Prefix for Fresco URIs that point at a raw resource; the getters below append the integer
     * resource id to it.
     */
    public static final String RES_RAW_PATH = "res://raw/";

    // raw resource ids
    public static String getAvatarDefault(){
        // The result is the prefix followed by the decimal resource id, which Fresco resolves back
        // to the bundled raw image.
        return RES_RAW_PATH + R.raw.ic_avatar_default;
    }

    public static String getChannelDefault() {
        return RES_RAW_PATH + R.raw.ic_channel_default;
    }

    public static String getOfficalDefault() {
        return RES_RAW_PATH + R.raw.ic_offical_default;
    }

    /**
     * A new circular, center-cropped hierarchy with a 300 ms fade and the default avatar drawable
     * as placeholder is built and attached on every call, replacing whatever the view had before.
     */
    public static void loadAvatar(SimpleDraweeView image, String avatarUrl) {
        Context context = YeApplication.getAppContext();
        Drawable drawable = context.getResources().getDrawable(R.drawable.ic_avatar_default);
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(context.getResources())
                .setFadeDuration(300)
                .setRoundingParams(RoundingParams.asCircle())
                .setPlaceholderImage(drawable)
                .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                .build();
        image.setHierarchy(hierarchy);
        // URLs rejected by isValidURI, including null or empty ones, fall back to the bundled
        // default avatar instead of leaving only the placeholder.
        if(isValidURI(avatarUrl)){
            image.setImageURI(Uri.parse(avatarUrl));
        }else{
            image.setImageURI(Uri.parse(getAvatarDefault()));
        }
    }



    public static void toUserPage(Context context){
        User user = PreferenceUtils.instance().getUser();
        toUserPage(context, user);
    }

    public static void toUserPage(Context context, long userId){
        User user =  new User();
        user.id = userId;
        toUserPage(context, user);
    }

    public static void toUserPage(Context context, User author){
        toUserPage(context, author, -1, -1);
    }

    /**
     * An id of -1 means no article id is sent; a negative requestCode means no result is expected.
     * Both branches end by casting context to Activity, so a non-Activity context throws
     * ClassCastException.
     */
    public static void toUserPage(Context context, User author, long id, int requestCode) {
        Intent intent = new Intent();
        intent.setClass(context, UserPageActivity.class);
        intent.putExtra("user", author);
        // The article id is added only on the for-result path, so it is dropped whenever
        // requestCode is negative.
        if(requestCode>=0){
            if(id != -1)
                intent.putExtra("articleId", id);
            ((Activity)context).startActivityForResult(intent, requestCode);
        }else{
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        ((Activity)context).overridePendingTransition(R.anim.roll_right,
                R.anim.still_when_right);
    }

    /**
     * Shares UserListActivity with toFollowedList; only the "from" extra, "followList" here, tells
     * that screen which list to show.
     */
    public static void toFollowList(Context context, User author) {
        Intent intent = new Intent();
        intent.setClass(context, UserListActivity.class);
        intent.putExtra("user", author);
        intent.putExtra("from", "followList");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        ((Activity)context).overridePendingTransition(R.anim.roll_right,
                R.anim.still_when_right);
    }

    public static void toFollowedList(Context context, User author) {
        Intent intent = new Intent();
        intent.setClass(context, UserListActivity.class);
        intent.putExtra("user", author);
        intent.putExtra("from", "followedList");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        ((Activity)context).overridePendingTransition(R.anim.roll_right,
                R.anim.still_when_right);
    }

    public static void toVideoDetail(Context context, Article article){
        toVideoDetail(context, article, -1);
    }

    /**
     * A negative code starts the detail screen without expecting a result; the overload above
     * passes -1 for that case.
     */
    public static void toVideoDetail(Context context, Article article, int code){
        Intent intent = new Intent(context, VideoDetailActivity.class);
        intent.putExtra("article", article);
        if(code >=0){
            ((Activity)context).startActivityForResult(intent, code);
        }else {
            context.startActivity(intent);
        }
        ((Activity) context).overridePendingTransition(R.anim.roll_right,
                R.anim.still_when_right);
    }

    public static void toChannelDetail(Context context, long channelId) {
        Channel channel = new Channel();
        channel.id = channelId;
        toChannelDetail(context, channel);
    }

    public static void toOpenWebPage(Context context, String extraUrl) {
        Intent intent = new Intent();
        intent.setClass(context, WebViewActivity.class);
        intent.putExtra("url", extraUrl);
        context.startActivity(intent);
    }

    public static void toChannelDetail(Context context, Channel channel) {
        Intent intent = new Intent();
        intent.setClass(context, ChannelDetailActivity.class);
        intent.putExtra("channel", channel);
        context.startActivity(intent);
        ((Activity)context).overridePendingTransition(R.anim.roll_right,
                R.anim.still_when_right);
    }

    public static void toMyFavouriteChannel(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, FavouriteChannelActivity.class);
        context.startActivity(intent);
        ((Activity)context).overridePendingTransition(R.anim.roll_right,
                R.anim.still_when_right);
    }

    /**
     * A null or empty url does nothing, so no image screen opens.
     */
    public static void toViewLargeImage(Context context, String url) {
        if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent();
            intent.setClass(context, BrowseLargeImageActivity.class);
            intent.putExtra("url", url);
            context.startActivity(intent);
        }
    }

    /**
     * Nothing is started when the article has no share data; article itself must not be null. The
     * screen always starts for a result, so context must be an Activity.
     */
    public static void toShareVideo(Context context, Article article, boolean cacheComplete, int requestCode){
        if (article.share != null) {
            Intent intent = new Intent();
            intent.setClass(context, ShareVideoActivity.class);
            intent.putExtra("obj", article);
            intent.putExtra("cacheComplete", cacheComplete);
            ((Activity)context).startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Does nothing when the channel has no share data; unlike toShareVideo it expects no result
     * and sets no transition.
     */
    public static void toShareChannel(Context context, Channel channel) {
        if (channel.share != null) {
            Intent intent = new Intent();
            intent.setClass(context, ShareChannelActivity.class);
            intent.putExtra("obj", channel);
            context.startActivity(intent);
        }
    }

    /**
     * Login is judged only by a non-empty stored token; no check is made against the server.
     */
    public static boolean isLogin() {
        String token = PreferenceUtils.instance().getToken();
        return !TextUtils.isEmpty(token);
    }

    public static void toLogin(Activity activity) {
        toLogin(activity, -1);
    }
    /**
     * A negative code starts the login screen without expecting a result.
     */
    public static void toLogin(Activity activity, int code) {
        Intent intent = new Intent();
        intent.setClass(activity, LoginActivity.class);
        if(code >= 0) {
            activity.startActivityForResult(intent, code);
        }else{
            activity.startActivity(intent);
        }
    }

    public static void toSetting(Activity activity, int code) {
        Intent intent = new Intent();
        intent.setClass(activity, SettingActivity.class);
        activity.startActivityForResult(intent, code);
        activity.overridePendingTransition(R.anim.roll_right,
                R.anim.still_when_right);
    }


    public static boolean isValidURI(String uri) {
        //校验 url
        boolean valid = false;//首先设定为无效
        //第一步，进行基本的检查
        //如果为空、长度为0或包含空格、换行，则立即返回无效，
        //因为在网址中不允许有这种字符
        if (uri==null || uri.length()==0 || uri.indexOf(' ')>=0
                || uri.indexOf('\n')>=0){
            return valid;
        }
        // 第二步，检查scheme部分
        Uri parsedUri = Uri.parse(uri);
        String scheme = parsedUri.getScheme();//取出其scheme
        if (scheme == null){ //scheme不存在
            return valid;
        }

        // 第三步，简单方式检查“.”的位置
        int firstDot = uri.indexOf('.');
        if (firstDot >= uri.length()-2){
            return valid;
        }

        // 第四步，检查是否可能存在port部分
        int firstColon = uri.indexOf(':');

        //那port肯定不存在
        if (firstDot < 0 && firstColon < 0){
            valid = false;
            return valid;
        }

        //但若firstColon存在
        if (firstColon >= 0){
            // When a dot precedes the colon, the colon is read as a host:port separator, so the
            // two characters after it must both be digits; "a.b:80/x" passes, "a.b:8x" fails.
            if (firstDot >= 0 && firstDot <= firstColon){
                if (firstColon >= uri.length()-2){
                    return valid;
                }
                for (int i = firstColon+1; i < (firstColon + 3); i++){
                    char c = uri.charAt(i);
                    if (c >= '0' && c <= '9'){
                        continue;
                    }
                    return valid;
                }
            } else {
                // When no dot precedes the colon, everything before the colon must be ASCII
                // letters, so a scheme with digits or "+" is rejected.
                for (int i = 0; i < firstColon; i++){
                    char c = uri.charAt(i);
                    if ((c >= 'a' && c <= 'z') || ( c >= 'A' && c <= 'Z')){
                        continue;
                    }
                    return valid;
                }
            }
        }

        //第五步，如果前面几关全都过了，就可以设定为有效了
        valid = true;

        return valid;
    }

    /**
     * Time of the last click that was let through, shared by all callers of isFastDoubleClick.
     */
    private static long lastClickTime = 0;
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // A gap of 0 ms or a clock moving backwards is not counted as a fast click.
        if ( 0 < timeD && timeD < 500) {
            return true;
        }
        // Only accepted clicks move the timestamp: with an accepted click at 1000 ms, a tap at
        // 1300 returns true and leaves it at 1000, so a tap at 1600 (gap 600) returns false.
        lastClickTime = time;
        return false;
    }

    public static void toFeedback(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, CustomFeedbackActivity.class);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.roll_right,
                R.anim.still_when_right);
        // The unread feedback counter is cleared once the feedback screen has been opened.
        PreferenceUtils.instance().putInt("unread_feedback", 0);
    }

    public static int getUserCenterBackgroundResId(long uid){
        // The uid picks one of four backgrounds: uid 10 gives 10 % 4 + 1 = 3, so ic_bg_uc_3. A
        // negative uid can give 0 or less through Java's signed remainder, and then the default
        // case uses the first image.
        int picId = (int) ((uid % 4) + 1 ) ;
        int resId=0 ;
        switch (picId){
            case 1 :
                resId = R.drawable.ic_bg_uc_1 ;
                break;
            case 2 :
                resId = R.drawable.ic_bg_uc_2 ;
                break;
            case 3 :
                resId = R.drawable.ic_bg_uc_3 ;
                break;
            case 4 :
                resId = R.drawable.ic_bg_uc_4 ;
                break;
            default:
                resId = R.drawable.ic_bg_uc_1 ;
                break;
        }
        return resId;
    }

    /**
     * Same mapping as getUserCenterBackgroundResId, applied to the user page images.
     */
    public static int getUserPageBackgroundResId(long uid){
        int picId = (int) ((uid % 4) + 1 ) ;
        int resId=0 ;
        switch (picId){
            case 1 :
                resId = R.drawable.ic_bg_up_1 ;
                break;
            case 2 :
                resId = R.drawable.ic_bg_up_2 ;
                break;
            case 3 :
                resId = R.drawable.ic_bg_up_3 ;
                break;
            case 4 :
                resId = R.drawable.ic_bg_up_4 ;
                break;
            default:
                resId = R.drawable.ic_bg_up_1 ;
                break;
        }
        return resId;
    }

    public static void  toLocalFavourite(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, LocalFavoriteActivity.class);
        context.startActivity(intent);
        ((Activity)context).overridePendingTransition(R.anim.roll_right,
                R.anim.still_when_right);
    }

    public static void  toMsgNotify(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, MsgNotifyActivity.class);
        context.startActivity(intent);
        ((Activity)context).overridePendingTransition(R.anim.roll_right,
                R.anim.still_when_right);
    }


    /**
     * Returns false only when the most recent task's top activity belongs to this package and the
     * keyguard is not restricting input; any other case, including an empty task list, counts as
     * background.
     */
    public static boolean isBackground(Context context) {
        boolean isBackground = true;
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
        if (tasksInfo != null && tasksInfo.size() > 0) {
            ActivityManager.RunningTaskInfo taskInfo = tasksInfo.get(0);
            if(taskInfo!=null){
                //get the activity at the top of the task
                ComponentName topConponent=taskInfo.topActivity;
                if (context.getPackageName().equals(topConponent.getPackageName())) {
                    //it is top activity, now to check whether it is in screen lock
                    PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
                    boolean isScreenOn = pm.isScreenOn();
                    KeyguardManager keyguardManager = (KeyguardManager) context
                            .getSystemService(Context.KEYGUARD_SERVICE);
                    boolean inKeyguard = keyguardManager.inKeyguardRestrictedInputMode();
                    // Because the second operand alone is inKeyguard, the screen-on state does not
                    // change the outcome.
                    if ((!isScreenOn && inKeyguard) || inKeyguard) {
                        isBackground = true;
                    } else{
                        isBackground = false;
                    }
                }

            }
        }
        return isBackground;
    }

    /**
     * Returns true only when the most recent task's root activity belongs to this package and that
     * task reports exactly one running activity; every other path sets false.
     */
    public static boolean isTopActivity(Context context) {
        boolean isTopActivity = true;
        ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(1);
        if(tasksInfo != null && tasksInfo.size() > 0){
            ActivityManager.RunningTaskInfo taskInfo= tasksInfo.get(0);
            if(taskInfo!=null){
                //get the root activity of the top task
                ComponentName topConponent=taskInfo.baseActivity;
                if(context.getPackageName().equals(topConponent.getPackageName())){
                    if(taskInfo.numRunning==1 ){
                        //only one activity is running in the top task
                        isTopActivity=true;
                    } else {
                        isTopActivity = false ;
                    }
                } else {
                    isTopActivity = false ;
                }
            } else {
                isTopActivity = false ;
            }
        } else {
            isTopActivity = false ;
        }
        return isTopActivity;
    }


}
