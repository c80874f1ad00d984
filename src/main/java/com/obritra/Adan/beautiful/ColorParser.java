package com.obritra.Adan.beautiful;

import android.graphics.Color;

final class ColorParser {
    private ColorParser() {
    }

    /**
     * @throws IllegalArgumentException when the text is no colour
     */
    static int parseColor(String color) {
        return Color.parseColor(color);
    }
}
