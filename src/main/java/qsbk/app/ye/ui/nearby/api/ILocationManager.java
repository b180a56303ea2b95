/*
 * Contract for one-shot location requests answered through ILocationCallback.
 */
package qsbk.app.ye.ui.nearby.api;

public interface ILocationManager {
	public void stop();
	public void reinit();
	public int getLocation(ILocationCallback callback);
	public boolean remove(ILocationCallback callback);
}
