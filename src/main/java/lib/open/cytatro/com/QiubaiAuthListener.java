package lib.open.cytatro.com;

import org.json.JSONObject;

/**
 * 授权
 * 
 */
public interface QiubaiAuthListener {
	
	/**
	 * 授权成功
	 */
	public void onComplete(JSONObject values);

	/**
	 * 授权过程出错
	 */
	public void onAuthException(QiubaiException e);

	/**
	 * 授权被取消
	 */
	public void onCancel();

}
