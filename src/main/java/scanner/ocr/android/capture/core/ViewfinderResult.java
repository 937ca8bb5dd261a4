/*
 * Holds what an overlay needs without the image itself: the text, the confidences,
 * bitmapDimensions as the width and height the boxes refer to, and five box lists. The fifth list,
 * characterBoxes, is one that OcrResult does not carry.
 */
package scanner.ocr.android.capture.core;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.List;

/**
 * What the viewfinder draws over the preview: the last reading's boxes, in the coordinates of an
 * image of bitmapDimensions.
 */
public final class ViewfinderResult {
    public final String text;
    public final int[] wordConfidences;
    public final int meanConfidence;
    /**
     * ViewfinderView divides the framing rectangle's width and height by x and y to scale the
     * boxes. These must be the size of the image the boxes were measured on, and nonzero.
     */
    public final Point bitmapDimensions;
    public final List<Rect> regionBoxes;
    public final List<Rect> textlineBoxes;
    public final List<Rect> stripBoxes;
    /**
     * The only list ViewfinderView draws; when it is null, no boxes are drawn.
     */
    public final List<Rect> wordBoxes;
    public final List<Rect> characterBoxes;

    public ViewfinderResult(String text, int[] wordConfidences, int meanConfidence, Point bitmapDimensions,
                            List<Rect> regionBoxes, List<Rect> textlineBoxes, List<Rect> stripBoxes,
                            List<Rect> wordBoxes, List<Rect> characterBoxes) {
        this.text = text;
        this.wordConfidences = wordConfidences;
        this.meanConfidence = meanConfidence;
        this.bitmapDimensions = bitmapDimensions;
        this.regionBoxes = regionBoxes;
        this.textlineBoxes = textlineBoxes;
        this.stripBoxes = stripBoxes;
        this.wordBoxes = wordBoxes;
        this.characterBoxes = characterBoxes;
    }
}
