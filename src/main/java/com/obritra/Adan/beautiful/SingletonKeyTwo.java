package com.obritra.Adan.beautiful;

public final class SingletonKeyTwo {
    private SingletonKeyTwo() {
    }

    SingletonKeyTwo(byte marker) {
        this();
    }
}
