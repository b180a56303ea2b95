package qsbk.app.ye.ui.widget.parallax;

/**
 * Told of every overScrollBy of a ParallaxScrollView, with View.overScrollBy's arguments.
 */
public interface OnOverScrollByListener {
    boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
            int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent);
}
