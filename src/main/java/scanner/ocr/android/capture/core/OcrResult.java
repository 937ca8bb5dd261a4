/*
 * Holds, in final fields, one decode made by CaptureActivityHandler: the trimmed text, the
 * per-word and mean confidences, and four box lists in the pixel coordinates of bitmap, the grey
 * crop of the framing rectangle.
 */
package scanner.ocr.android.capture.core;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.List;

/**
 * One recognition: the text, its confidences and boxes, and the image it was read from.
 */
public final class OcrResult {
    public final Bitmap bitmap;
    public final String text;
    /**
     * The values are kept as the engine reports them; no range is checked here.
     */
    public final int[] wordConfidences;
    public final int meanConfidence;
    public final List<Rect> regionBoxes;
    public final List<Rect> textlineBoxes;
    public final List<Rect> stripBoxes;
    /**
     * Boxes are relative to the top-left corner of bitmap, not to the screen.
     */
    public final List<Rect> wordBoxes;
    public final Paint paint = new Paint();

    public OcrResult(Bitmap bitmap, String text, int[] wordConfidences, int meanConfidence, List<Rect> regionBoxes,
                     List<Rect> textlineBoxes, List<Rect> stripBoxes, List<Rect> wordBoxes) {
        this.bitmap = bitmap;
        this.text = text;
        this.wordConfidences = wordConfidences;
        this.meanConfidence = meanConfidence;
        this.regionBoxes = regionBoxes;
        this.textlineBoxes = textlineBoxes;
        this.stripBoxes = stripBoxes;
        this.wordBoxes = wordBoxes;
    }
}
