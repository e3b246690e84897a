// Stand-in for the Samsung in-app purchase purchased-items callback (obfuscated name
// com.c.a.a.a.c.a), which is not served.
package com.c.a.a.a.c;

import java.util.ArrayList;

public interface a {
    void a(com.c.a.a.a.d.b payload, ArrayList<com.c.a.a.a.d.c> items);
}
