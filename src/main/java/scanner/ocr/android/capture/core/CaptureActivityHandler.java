/*
 * Drives OCR through a loop that uses the main looper and one decoder thread. Each cycle asks the
 * camera for one preview frame, turns the framing rectangle's luminance into a bitmap on the
 * decoder thread, posts the OcrResult back, and requests the next frame only while running is true
 * and state is CONTINUOUS. state is static, so it is shared by every handler. quitSynchronously
 * stops both the loop and the executor.
 */
package scanner.ocr.android.capture.core;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.googlecode.tesseract.android.TessBaseAPI;

import edu.privenor.cs.orange.ocr.CaptureActivity;

import scanner.ocr.android.capture.core.camera.CaptureCameraManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Runs the scan: in continuous mode it asks the camera for a preview frame, reads the framing
 * rectangle of the frame off the main thread, hands the result to the activity on the main thread,
 * and asks for the next frame until decoding is paused.
 */
public final class CaptureActivityHandler extends Handler implements Camera.PreviewCallback {
    public static final String TAG = CaptureActivityHandler.class.getSimpleName();

    public enum State { PREVIEW, CONTINUOUS, CONTINUOUS_PAUSED }

    /**
     * Static: a newly constructed handler overwrites the state seen by any older one.
     */
    public static State state;

    public final CaptureActivity activity;
    public final CaptureCameraManager cameraManager;
    public final ExecutorService decoder = Executors.newSingleThreadExecutor();
    /**
     * Cleared by quitSynchronously. Every step of the loop checks it, so a frame or result that
     * arrives after quit is dropped.
     */
    public boolean running = true;

    public CaptureActivityHandler(CaptureActivity activity, CaptureCameraManager cameraManager, boolean continuousMode) {
        // Bound to the main looper, so posted results and the next frame request run on the UI
        // thread.
        super(Looper.getMainLooper());
        this.activity = activity;
        this.cameraManager = cameraManager;
        cameraManager.startPreview();
        if (continuousMode) {
            state = State.CONTINUOUS;
            restartPreviewAndDecode();
        } else {
            state = State.PREVIEW;
            // In single-shot mode no frame is requested; only autofocus is started.
            requestAutoFocus();
        }
    }

    public void restartPreviewAndDecode() {
        cameraManager.startPreview();
        if (running && state == State.CONTINUOUS) {
            // The camera callback is one-shot, so each frame must be requested again; this
            // re-request is what keeps the loop going.
            cameraManager.requestOcrDecode(this);
        }
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        // A frame that arrives after a pause or a quit is ignored and no new one is requested,
        // which ends the loop.
        if (!running || state != State.CONTINUOUS) {
            return;
        }
        // The size, rectangle and engine are read here on the main thread and captured for the
        // decoder task.
        final Camera.Size size = camera.getParameters().getPreviewSize();
        final Rect rect = cameraManager.getFramingRectInPreview();
        final TessBaseAPI baseApi = activity.tessBaseApi;
        decoder.execute(new Runnable() {
            @Override
            public void run() {
                final OcrResult result = decode(baseApi, data, size.width, rect);
                post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again on the main thread because a pause or quit can happen
                        // while the frame is being decoded.
                        if (running && state == State.CONTINUOUS) {
                            if (result != null) {
                                activity.onDecodeResult(result);
                            }
                            // Requested even when decoding returned null, so one failed frame does
                            // not stop scanning.
                            restartPreviewAndDecode();
                        }
                    }
                });
            }
        });
    }

    /** Reads the rectangle of an NV21 frame (its luminance plane) as a grey image. */
    public static OcrResult decode(TessBaseAPI baseApi, byte[] data, int frameWidth, Rect rect) {
        int width = rect.width();
        int height = rect.height();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // An NV21 frame begins with one luminance byte per pixel, row by row, so row r and
                // column c sit at r * frameWidth + c. The mask & 0xFF turns the signed byte into 0
                // to 255.
                int luminance = data[(rect.top + y) * frameWidth + rect.left + x] & 0xFF;
                // Multiplying by 0x010101 copies the value into red, green and blue. For example,
                // 0x80 becomes 0xFF808080, a mid grey.
                pixels[y * width + x] = 0xFF000000 | luminance * 0x010101;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
        try {
            // Locks the shared engine, so setImage and the reads that follow all see the same
            // image.
            synchronized (baseApi) {
                baseApi.setImage(bitmap);
                String text = baseApi.getUTF8Text();
                if (text == null) {
                    return null;
                }
                return new OcrResult(bitmap, text.trim(), baseApi.wordConfidences(), baseApi.meanConfidence(),
                        baseApi.getRegions().getBoxRects(), baseApi.getTextlines().getBoxRects(),
                        baseApi.getStrips().getBoxRects(), baseApi.getWords().getBoxRects());
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "OCR failed", e);
            // Engine errors give null, which the loop handles as a frame with no result.
            return null;
        }
    }

    public void pauseDecode() {
        // Only continuous mode can be paused; the result of a frame still decoding is then
        // dropped.
        if (state == State.CONTINUOUS) {
            state = State.CONTINUOUS_PAUSED;
        }
    }

    public void requestAutoFocus() {
        cameraManager.requestAutoFocus(350L);
    }

    public void quitSynchronously() {
        running = false;
        cameraManager.stopPreview();
        decoder.shutdown();
        try {
            // Waits up to two seconds for a decode in progress. The removal that follows drops any
            // result already posted.
            decoder.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        removeCallbacksAndMessages(null);
    }
}
