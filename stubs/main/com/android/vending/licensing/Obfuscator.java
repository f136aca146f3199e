// Stand-in for the Android Market licensing library (LVL): hides the cached licence data from
// other readers. No members are called by this app.
package com.android.vending.licensing;

public interface Obfuscator {
}
