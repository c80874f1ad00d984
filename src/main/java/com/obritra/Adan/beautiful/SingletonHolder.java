/*
 * Holds one shared SingletonKey, created when this class is first initialized.
 */
package com.obritra.Adan.beautiful;

final class SingletonHolder {
    public static final SingletonKey key = new SingletonKey((byte) 0);
}
