// Stand-in for the VM ad network banner size (obfuscated name com.d.a.e), which is not served;
// the banner stand-in shows nothing, so the size is not kept.
package com.d.a;

public class e {

    public e(int width, int height) {
    }
}
