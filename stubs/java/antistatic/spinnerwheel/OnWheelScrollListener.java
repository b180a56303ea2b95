// Stand-in for android-spinnerwheel's OnWheelScrollListener: told when a touch scroll starts and when the
// wheel has settled on an item.
package antistatic.spinnerwheel;

public interface OnWheelScrollListener {
    void onScrollingStarted(AbstractWheel wheel);

    void onScrollingFinished(AbstractWheel wheel);
}
