package com.obritra.Adan.beautiful;

final class SingletonHolderTwo {
    public static final SingletonKeyTwo key = new SingletonKeyTwo((byte) 0);
}
