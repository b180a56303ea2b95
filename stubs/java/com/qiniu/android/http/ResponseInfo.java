// Stand-in for the Qiniu SDK's ResponseInfo: how an upload ended. statusCode is the HTTP status, or
// -1 network error, -3 unreadable file, -4 invalid argument; error is the reason.
package com.qiniu.android.http;

public final class ResponseInfo {
    public static final int NetworkError = -1;
    public static final int InvalidFile = -3;
    public static final int InvalidArgument = -4;

    public final int statusCode;
    public final String error;

    public ResponseInfo(int statusCode, String error) {
        this.statusCode = statusCode;
        this.error = error;
    }

    public boolean isOK() {
        return statusCode == 200 && error == null;
    }

    @Override
    public String toString() {
        return "{ResponseInfo: status:" + statusCode + ", error:" + error + "}";
    }
}
