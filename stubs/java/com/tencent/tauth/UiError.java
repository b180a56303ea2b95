// Stand-in for the QQ SDK's UiError: a failed QQ/Qzone call (the app reads no detail from it).
package com.tencent.tauth;

public class UiError {
}
