/*
 * Holds an access token, open id and expiry value as public mutable fields.
 */
package lib.open.cytatro.com.api;

/**
 * 糗百用户授权信息
 */
public class QbUser {
    public int expire_in;
    public String access_token;
    public String open_id;

    public QbUser(){

    }
}
