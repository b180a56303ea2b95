/*
 * Builds, but does not start, a fade animation from fromAlpha to toAlpha over duration
 * milliseconds, with the given listener attached.
 */
package qsbk.app.ye.util;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AnimationUtils {

	/** 透明度动画 */
	public static AlphaAnimation alphaAnimation(final float fromAlpha, final float toAlpha, final long duration, final Animation.AnimationListener listener) {
		AlphaAnimation alphaAnimation = new AlphaAnimation(fromAlpha, toAlpha);
		alphaAnimation.setDuration(duration);
		alphaAnimation.setAnimationListener(listener);
		return alphaAnimation;
	}
}
