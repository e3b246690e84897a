// Stand-in for the Samsung in-app purchase result payload (obfuscated name com.c.a.a.a.d.b),
// which is not served; a() is the error code, 0 meaning success.
package com.c.a.a.a.d;

public class b {

    private final int errorCode;

    public b(int errorCode) {
        this.errorCode = errorCode;
    }

    public int a() {
        return errorCode;
    }
}
