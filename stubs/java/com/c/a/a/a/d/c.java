// Stand-in for a Samsung in-app purchase purchased item (obfuscated name com.c.a.a.a.d.c), which
// is not served; the helper stand-in never lists one. a() is the item id.
package com.c.a.a.a.d;

public interface c {
    String a();
}
