/*
 * Callbacks for local file actions: failure with a message, or success with a result.
 */
package qsbk.app.ye.localization;

public interface ILocalListener {

    public abstract void onFailInSdcard(String message);

    public abstract void onSucessInSdcard(Object object);
}
