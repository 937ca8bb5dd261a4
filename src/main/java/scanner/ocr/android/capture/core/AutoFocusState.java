package scanner.ocr.android.capture.core;

/**
 * Whether the camera's focus is held after a successful autofocus; a resumed scan releases it.
 */
public final class AutoFocusState {
    /**
     * Static, so shared by every camera manager; the autofocus callback sets it.
     */
    public static boolean isFocusLocked = false;
}
