/*
 * Limits input by a weighted length in which each char in the CJK range 一 to 龥 counts two and
 * every other char counts one. filter works out the room left after the edit and cuts the inserted
 * text to fit, showing a toast when it does.
 */
package qsbk.app.ye.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * 输入长度限制，一个汉字按两个字符计，超出时截断并提示
 */
public class TextLengthFilter implements InputFilter {

    private final int mMax;
    private final int mToastResId;

    public TextLengthFilter(int max, int toastResId) {
        mMax = max;
        mToastResId = toastResId;
    }

    /**
     * 汉字个数
     */
    public static int getChineseCount(String str) {
        int count = 0;
        if (str != null) {
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                if (c >= '\u4e00' && c <= '\u9fa5') {
                    count++;
                }
            }
        }
        return count;
    }

    private static int length(CharSequence s) {
        String str = s.toString();
        return str.length() + getChineseCount(str);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Room left equals max minus the length of dest without the replaced span; for example,
        // max 10 and dest "ab中" (weighted 4) with nothing replaced leaves 6.
        int keep = mMax - (length(dest) - length(dest.subSequence(dstart, dend)));
        if (length(source.subSequence(start, end)) <= keep) {
            // Returning null accepts the source unchanged.
            return null;
        }
        ToastUtil.Short(mToastResId);
        int i = start;
        // Adds one char at a time and stops before the one that would overshoot, so with 1 left an
        // inserted 中 is dropped entirely.
        while (i < end && keep > 0) {
            keep -= length(source.subSequence(i, i + 1));
            if (keep < 0) {
                break;
            }
            i++;
        }
        return source.subSequence(start, i);
    }
}
