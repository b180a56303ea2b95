/*
 * Builds the POST that completes a profile after mobile sign-up: callers fill the public fields,
 * buildRequestParams turns them into form params while reading and re-encoding the avatar file,
 * and buildRequestHeader sends the OS version as Source.
 */
package qsbk.app.ye.network;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import qsbk.app.ye.util.DeviceUtils;

/**
 * 手机号注册后完善资料，avatar为本地图片路径，以base64编码的jpeg上传
 */
public class InfoCompleteReqAction extends BaseReqAction {

    public String token;
    public String login;
    public String gender;
    public String birthday;
    public String avatar;

    public String source;

    public InfoCompleteReqAction() {
        super(UrlConstants.MOBILE_INFO_COMPLETE);
        // Source is fixed at construction from the system version and goes out as a header, not a
        // param.
        source = "android_" + DeviceUtils.getSystemVersion();
        setAsPostMethod();
    }

    @Override
    public Map<String, String> buildRequestParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        params.put("login", login);
        // An empty gender or birthday is left out instead of sent blank; token and login are
        // always put.
        if (!TextUtils.isEmpty(gender)) {
            params.put("gender", gender);
        }
        if (!TextUtils.isEmpty(birthday)) {
            params.put("birthday", birthday);
        }

        // 本地图片转为base64编码的jpeg上传
        String avatarData = null;
        if (!TextUtils.isEmpty(avatar)) {
            // decodeFile gives null for a missing or undecodable file, which leaves avatarData
            // null.
            Bitmap bitmap = BitmapFactory.decodeFile(avatar);
            ByteArrayOutputStream jpegData = new ByteArrayOutputStream();
            try {
                // JPEG quality 95 of 100; a failed compress also leaves avatarData null.
                if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpegData)) {
                    // NO_WRAP keeps the base64 text free of line breaks.
                    avatarData = new String(Base64.encode(jpegData.toByteArray(), Base64.NO_WRAP));
                    jpegData.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // avatar_type is always sent: bit with an image, empty when there is none to upload.
        if (!TextUtils.isEmpty(avatarData)) {
            params.put("avatar", avatarData);
            params.put("avatar_type", "bit");
        } else {
            params.put("avatar_type", "");
        }
        return params;
    }

    @Override
    public Map<String, String> buildRequestHeader() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("Source", source);
        return params;
    }
}
