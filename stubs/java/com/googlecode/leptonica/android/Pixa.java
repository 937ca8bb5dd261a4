// Stand-in for tess-two's Leptonica image array: only the boxes of the recognised parts, which is
// all the app reads from it.
package com.googlecode.leptonica.android;

import android.graphics.Rect;

import java.util.ArrayList;

public class Pixa {
    private final ArrayList<Rect> boxes;

    public Pixa(ArrayList<Rect> boxes) {
        this.boxes = boxes;
    }

    public ArrayList<Rect> getBoxRects() {
        return boxes;
    }
}
