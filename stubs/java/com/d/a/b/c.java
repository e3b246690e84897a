// Stand-in for the VM ad network interstitial listener (obfuscated name com.d.a.b.c), which is
// not served.
package com.d.a.b;

public interface c {
    void a(b loaded);

    void a(b ad, a error);
}
