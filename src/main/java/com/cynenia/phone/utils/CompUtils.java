package com.cynenia.phone.utils;

import android.graphics.Point;
import android.view.Display;

public final class CompUtils {
    private CompUtils() {
    }

    /**
     * The display's size in pixels: x is the width, y the height.
     */
    public static Point getDisplaySize(Display display) {
        Point size = new Point();
        display.getSize(size);
        return size;
    }
}
