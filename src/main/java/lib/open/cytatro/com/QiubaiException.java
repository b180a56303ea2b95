/*
 * Exception whose message ends with the code: code 3 and message "denied" give "denied (3)".
 */
package lib.open.cytatro.com;

/**
 * 授权过程中的错误，消息里带错误码
 */
public class QiubaiException extends Exception {

	public QiubaiException(int code, String msg) {
		super(msg + " (" + code + ")");
	}
}
