// Stand-in for the Samsung in-app purchase init callback (obfuscated name com.c.a.a.a.c.c),
// which is not served.
package com.c.a.a.a.c;

public interface c {
    void a(int count);
}
