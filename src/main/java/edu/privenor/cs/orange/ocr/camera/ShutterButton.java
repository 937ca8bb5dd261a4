package edu.privenor.cs.orange.ocr.camera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The camera's shutter button, and the interface of the screen that takes its presses.
 */
public class ShutterButton extends ImageView {
    /**
     * Has no methods; it only marks the screen that takes the presses.
     */
    public interface ShutterButtonListener {
    }

    public ShutterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
