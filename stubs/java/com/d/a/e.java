// Stand-in for the VM ad network banner size (obfuscated name com.d.a.e), which is not served;
// it keeps the size it is given in pixels.
package com.d.a;

public class e {

    public final int width;
    public final int height;

    public e(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
