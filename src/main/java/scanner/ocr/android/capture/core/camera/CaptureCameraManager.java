package scanner.ocr.android.capture.core.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import scanner.ocr.android.capture.core.AutoFocusState;

import java.io.IOException;

/**
 * Opens the camera, runs its preview into the screen's surface, and keeps the framing rectangle:
 * the part of the screen, and so of each preview frame, that is read. The default rectangle is a
 * single line for Mega and Power (tall for the Max games' lists); the sys7 one is taller for
 * tickets of several lines.
 */
public final class CaptureCameraManager {
    /**
     * Lower bounds for adjustFramingRect; the screen size is the upper bound.
     */
    public static final int MIN_FRAME_WIDTH = 50;
    public static final int MIN_FRAME_HEIGHT = 20;

    public final Context context;
    public final boolean tallFrame;
    public Camera camera;
    public boolean initialized;
    public boolean previewing;
    public Point screenResolution;
    public Rect framingRect;
    public Rect defaultFramingRect;
    public Rect sys7FramingRect;
    public Rect framingRectInPreview;

    public CaptureCameraManager(Context context, boolean tallFrame) {
        this.context = context;
        this.tallFrame = tallFrame;
    }

    public synchronized void openDriver(SurfaceHolder holder) throws IOException {
        if (camera == null) {
            // Camera.open() returns null when there is no back-facing camera, hence the check.
            camera = Camera.open();
            if (camera == null) {
                throw new IOException("No camera");
            }
            // The largest preview frames give the OCR the most detail.
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size best = null;
            for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
                // Compared by pixel count; a tie keeps the size listed first.
                if (best == null || size.width * size.height > best.width * best.height) {
                    best = size;
                }
            }
            if (best != null) {
                parameters.setPreviewSize(best.width, best.height);
                camera.setParameters(parameters);
            }
        }
        // Set on every call so a new surface after a resume is attached.
        camera.setPreviewDisplay(holder);
        // Screen size and rectangles are computed once. On a 1080x1920 screen the default is
        // 972x240 (972x640 tall) and sys7 is 972x480.
        if (!initialized) {
            initialized = true;
            screenResolution = new Point();
            ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screenResolution);
            defaultFramingRect = centered(screenResolution.x * 9 / 10, screenResolution.y / (tallFrame ? 3 : 8));
            sys7FramingRect = centered(screenResolution.x * 9 / 10, screenResolution.y / 4);
        }
        // Only the first time, so a rectangle set since is kept when the driver is reopened.
        if (framingRect == null) {
            framingRect = defaultFramingRect;
        }
    }

    public Rect centered(int width, int height) {
        // Integer halves: an odd leftover puts the extra pixel on the right or bottom. Width 972
        // on 1080 gives left 54, right 1026.
        int left = (screenResolution.x - width) / 2;
        int top = (screenResolution.y - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    public synchronized void startPreview() {
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    /** Asks for the next preview frame; the callback gets it on the main thread. */
    public synchronized void requestOcrDecode(Camera.PreviewCallback callback) {
        if (camera != null && previewing) {
            // One-shot: each request delivers one frame, so the next must be requested again.
            camera.setOneShotPreviewCallback(callback);
        }
    }

    public synchronized void requestAutoFocus(long delay) {
        // Skipped while focus is locked, so after a successful focus the camera does not refocus
        // until the lock is cleared.
        if (camera != null && previewing && !AutoFocusState.isFocusLocked) {
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    // A failed focus leaves the lock off, so the next request tries again.
                    AutoFocusState.isFocusLocked = success;
                }
            });
        }
    }

    public synchronized Rect getFramingRect() {
        return framingRect;
    }

    /** The framing rectangle in the coordinates of the preview frames. */
    public synchronized Rect getFramingRectInPreview() {
        // Cached until adjustFramingRect clears it; needs openDriver to have run, since camera and
        // screenResolution are used.
        if (framingRectInPreview == null) {
            Camera.Size size = camera.getParameters().getPreviewSize();
            Rect rect = new Rect(framingRect);
            // Multiplied before dividing so integer division loses under a pixel: 54 * 1920 / 1080
            // = 96.
            rect.left = rect.left * size.width / screenResolution.x;
            rect.right = rect.right * size.width / screenResolution.x;
            rect.top = rect.top * size.height / screenResolution.y;
            rect.bottom = rect.bottom * size.height / screenResolution.y;
            framingRectInPreview = rect;
        }
        return framingRectInPreview;
    }

    /** Grows or shrinks the rectangle about its centre, within the screen and above the minimum. */
    public synchronized void adjustFramingRect(int deltaWidth, int deltaHeight) {
        // Before openDriver there is no screen size or rectangle to adjust.
        if (!initialized) {
            return;
        }
        // Clamped between the minimum and the screen: width 100 with delta -80 becomes 50.
        int width = Math.min(screenResolution.x, Math.max(MIN_FRAME_WIDTH, framingRect.width() + deltaWidth));
        int height = Math.min(screenResolution.y, Math.max(MIN_FRAME_HEIGHT, framingRect.height() + deltaHeight));
        framingRect = centered(width, height);
        // Cleared so the next frame maps the new rectangle.
        framingRectInPreview = null;
    }
}
