package scanner.ocr.android.capture.core;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Closes the scanning screen when its error dialog is answered or cancelled.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    public final Activity activity;

    public DialogClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancelled dialog closes the screen too.
        activity.finish();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Every button closes the screen; which one was pressed does not matter.
        activity.finish();
    }
}
