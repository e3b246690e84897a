// Stand-in for the Samsung in-app purchase purchase callback (obfuscated name com.c.a.a.a.c.e),
// which is not served.
package com.c.a.a.a.c;

public interface e {
    void a(com.c.a.a.a.d.b payload, com.c.a.a.a.d.e item);
}
