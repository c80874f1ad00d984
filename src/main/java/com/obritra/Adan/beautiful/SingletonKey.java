/*
 * A key type with no state; the byte argument only selects the package-visible constructor.
 */
package com.obritra.Adan.beautiful;

public final class SingletonKey {
    private SingletonKey() {
    }

    SingletonKey(byte marker) {
        this();
    }
}
