/*
 * Walks the text by code point and puts an AbsoluteSizeSpan of textSize pixels on each surrogate
 * pair or OTHER_SYMBOL character, so those characters draw at that size. Null text gives an empty
 * string.
 */
package qsbk.app.ye.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;

/**
 * 文本中的表情(emoji)按所在文本的字号显示
 */
public class EmotionUtils {

    public static CharSequence getText(String text, float textSize) {
        if (text == null) {
            return "";
        }
        SpannableString spannable = new SpannableString(text);
        int i = 0;
        while (i < text.length()) {
            int codePoint = text.codePointAt(i);
            int len = Character.charCount(codePoint);
            // A code point outside the BMP spans 2 chars, so its span covers i to i + 2. The cast
            // truncates, so 15.7 becomes 15.
            if (len > 1 || Character.getType(codePoint) == Character.OTHER_SYMBOL) {
                spannable.setSpan(new AbsoluteSizeSpan((int) textSize), i, i + len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i += len;
        }
        return spannable;
    }
}
