// Stand-in for the VM ad network ad error (obfuscated name com.d.a.b.a), which is not served;
// only the error the interstitial stand-in reports is kept.
package com.d.a.b;

public enum a {
    NO_INTERNET_CONNECTION
}
