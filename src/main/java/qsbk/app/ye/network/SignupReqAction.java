/*
 * POST sign-up with a third-party account, a login name and an optional gender, birthday and
 * avatar. When avatar_type is "bit", avatar is treated as a local image path. That image is
 * re-encoded as Base64 JPEG inside buildRequestParams, and the field is overwritten with the
 * result. The system version goes out as a "Source" header.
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

public class SignupReqAction extends BaseReqAction {

    public String token;
    public String type;
    public String openid;
    public long expires;
    public String login;
    public String gender;
    public String birthday;
    /**
     * Depending on avatar_type, this holds an image URL or a local file path; after a "bit"
     * encoding it holds the Base64 text or null.
     */
    public String avatar;
    public String avatar_type;

    public String source;

    public SignupReqAction() {
        super("https://app-api.example/api/v1/user/signup");
        source = "android_" + DeviceUtils.getSystemVersion();
        // Defaults to sending the avatar as a URL; callers set "bit" to upload a local file
        // instead.
        avatar_type = "url";
        setAsPostMethod();
    }

    @Override
    public Map<String, String> buildRequestParams() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        params.put("type", type);
        params.put("openid", openid);
        params.put("expires", Long.toString(expires));
        params.put("login", login);
        // Empty or null gender and birthday are left out entirely, not sent blank.
        if (!TextUtils.isEmpty(gender)) {
            params.put("gender", gender);
        }
        if (!TextUtils.isEmpty(birthday)) {
            params.put("birthday", birthday);
        }

        // 本地图片转为base64编码的jpeg上传
        if (!TextUtils.isEmpty(avatar) && "bit".equals(avatar_type)) {
            // The file is decoded to a bitmap and compressed at JPEG quality 95. Base64 NO_WRAP
            // keeps the result on one line with no breaks.
            Bitmap bitmap = BitmapFactory.decodeFile(avatar);
            ByteArrayOutputStream jpegData = new ByteArrayOutputStream();
            // Cleared before encoding, so a missing or unreadable file leaves avatar null, and the
            // request then goes out with an empty avatar_type and no avatar.
            avatar = null;
            try {
                if (bitmap != null && bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpegData)) {
                    avatar = new String(Base64.encode(jpegData.toByteArray(), Base64.NO_WRAP));
                    jpegData.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // When the avatar is empty, avatar_type is still sent, as "", so the server always gets
        // that key.
        if (!TextUtils.isEmpty(avatar)) {
            params.put("avatar", avatar);
            params.put("avatar_type", avatar_type);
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
