// Stand-in for a Samsung in-app purchase purchase result item (obfuscated name com.c.a.a.a.d.e),
// which is not served; the helper stand-in never hands one out.
package com.c.a.a.a.d;

public interface e {
}
