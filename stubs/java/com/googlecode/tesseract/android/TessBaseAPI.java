// Stand-in for tess-two's TessBaseAPI, whose Android-only native libraries cannot load on the JVM.
// The same calls are handed to Tesseract through Tess4J's bindings of the system libtesseract
// (Debian's libtesseract5 with tesseract-ocr-eng).
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.googlecode.leptonica.android.Pixa;
import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI1;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;

public class TessBaseAPI {
    public static final String VAR_CHAR_WHITELIST = "tessedit_char_whitelist";
    public static final String VAR_CHAR_BLACKLIST = "tessedit_char_blacklist";
    public static final int OEM_TESSERACT_ONLY = 0;
    public static final int OEM_DEFAULT = 3;

    private ITessAPI.TessBaseAPI handle = TessAPI1.TessBaseAPICreate();

    /**
     * datapath is the folder that holds tessdata/. Tesseract 5's data here has no legacy model, so
     * the legacy-only mode runs as the default engine.
     */
    public boolean init(String datapath, String language, int ocrEngineMode) {
        // A missing data file makes this stub return false, where tess-two's init throws
        // IllegalArgumentException. This stub also looks for the whole language string as one file
        // and does not split languages joined with "+".
        if (!new File(datapath, "tessdata/" + language + ".traineddata").exists()) {
            return false;
        }
        int mode = ocrEngineMode == OEM_TESSERACT_ONLY ? OEM_DEFAULT : ocrEngineMode;
        return TessAPI1.TessBaseAPIInit2(handle, new File(datapath, "tessdata").getPath(), language, mode) == 0;
    }

    public void setPageSegMode(int mode) {
        TessAPI1.TessBaseAPISetPageSegMode(handle, mode);
    }

    public boolean setVariable(String name, String value) {
        return TessAPI1.TessBaseAPISetVariable(handle, name, value) != 0;
    }

    /** Hands the image's grey levels to the engine. */
    public void setImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        ByteBuffer grey = ByteBuffer.allocateDirect(pixels.length);
        for (int pixel : pixels) {
            grey.put((byte) ((((pixel >> 16) & 0xFF) * 299 + ((pixel >> 8) & 0xFF) * 587 + (pixel & 0xFF) * 114) / 1000));
        }
        grey.flip();
        TessAPI1.TessBaseAPISetImage(handle, grey, width, height, 1, width);
    }

    public String getUTF8Text() {
        Pointer text = TessAPI1.TessBaseAPIGetUTF8Text(handle);
        if (text == null) {
            return null;
        }
        String result = text.getString(0, "UTF-8");
        TessAPI1.TessDeleteText(text);
        return result;
    }

    public int meanConfidence() {
        return TessAPI1.TessBaseAPIMeanTextConf(handle);
    }

    public int[] wordConfidences() {
        Pointer confidences = TessAPI1.TessBaseAPIAllWordConfidences(handle).getPointer();
        int count = 0;
        while (confidences.getInt(4L * count) != -1) {
            count++;
        }
        return confidences.getIntArray(0, count);
    }

    public Pixa getRegions() {
        return boxes(ITessAPI.TessPageIteratorLevel.RIL_BLOCK);
    }

    public Pixa getTextlines() {
        return boxes(ITessAPI.TessPageIteratorLevel.RIL_TEXTLINE);
    }

    public Pixa getStrips() {
        return boxes(ITessAPI.TessPageIteratorLevel.RIL_PARA);
    }

    public Pixa getWords() {
        return boxes(ITessAPI.TessPageIteratorLevel.RIL_WORD);
    }

    private Pixa boxes(int level) {
        ArrayList<Rect> rects = new ArrayList<>();
        ITessAPI.TessResultIterator iterator = TessAPI1.TessBaseAPIGetIterator(handle);
        if (iterator != null) {
            ITessAPI.TessPageIterator page = TessAPI1.TessResultIteratorGetPageIterator(iterator);
            TessAPI1.TessPageIteratorBegin(page);
            IntBuffer left = IntBuffer.allocate(1), top = IntBuffer.allocate(1), right = IntBuffer.allocate(1), bottom = IntBuffer.allocate(1);
            do {
                if (TessAPI1.TessPageIteratorBoundingBox(page, level, left, top, right, bottom) != 0) {
                    rects.add(new Rect(left.get(0), top.get(0), right.get(0), bottom.get(0)));
                }
            } while (TessAPI1.TessPageIteratorNext(page, level) != 0);
            TessAPI1.TessResultIteratorDelete(iterator);
        }
        return new Pixa(rects);
    }

    public void end() {
        if (handle != null) {
            TessAPI1.TessBaseAPIEnd(handle);
            TessAPI1.TessBaseAPIDelete(handle);
            handle = null;
        }
    }
}
