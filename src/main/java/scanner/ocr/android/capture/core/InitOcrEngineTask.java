/*
 * Runs on a background thread to make sure the language's traineddata file exists under
 * params[0]/tessdata, copying it from the app's assets when it is missing. It then initializes the
 * shared TessBaseAPI. Back on the main thread it closes both progress dialogs and either resumes
 * OCR or shows the activity's error dialog.
 */
package scanner.ocr.android.capture.core;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.util.Log;

import com.googlecode.tesseract.android.TessBaseAPI;

import edu.privenor.cs.orange.ocr.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs <storage>/tessdata/<lang>.traineddata from the app's assets when it is missing, then
 * starts the OCR engine. On success the scan resumes; otherwise the error dialog shows.
 */
public final class InitOcrEngineTask extends AsyncTask<String, String, Boolean> {
    public static final String TAG = InitOcrEngineTask.class.getSimpleName();
    public final CaptureActivity activity;
    public final TessBaseAPI baseApi;
    public final ProgressDialog dialog;
    public final ProgressDialog initDialog;
    public final String languageCode;
    public final String languageName;
    public final int ocrEngineMode;

    public InitOcrEngineTask(CaptureActivity activity, TessBaseAPI baseApi, ProgressDialog dialog, ProgressDialog initDialog,
                             String languageCode, String languageName, int ocrEngineMode) {
        this.activity = activity;
        this.baseApi = baseApi;
        this.dialog = dialog;
        this.initDialog = initDialog;
        this.languageCode = languageCode;
        this.languageName = languageName;
        this.ocrEngineMode = ocrEngineMode;
    }

    @Override
    public Boolean doInBackground(String... params) {
        // params[0] is the storage root. Tesseract's init takes that root, with a trailing
        // separator, as the parent of the tessdata folder.
        File tessdata = new File(params[0], "tessdata");
        File data = new File(tessdata, languageCode + ".traineddata");
        try {
            // A file already present is used as it is and not copied again.
            if (!data.exists()) {
                tessdata.mkdirs();
                InputStream in = activity.getAssets().open(languageCode + ".traineddata");
                OutputStream out = new FileOutputStream(data);
                byte[] buffer = new byte[65536];
                int n;
                // read returns -1 at the end of the stream; a return of 0 would also end the copy.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                out.close();
                in.close();
            }
            // init's boolean becomes the task result; false leads to the error dialog.
            return baseApi.init(params[0] + File.separator, languageCode, ocrEngineMode);
        } catch (Exception e) {
            Log.e(TAG, "Cannot install " + data, e);
            // Deletes a partly written file, so the next run copies it again instead of finding it
            // present.
            data.delete();
            return false;
        }
    }

    @Override
    public void onPostExecute(Boolean result) {
        // Both dialogs are dismissed before either outcome is handled.
        dialog.dismiss();
        initDialog.dismiss();
        if (result) {
            activity.resumeOCR();
        } else {
            activity.showErrorDialog("Error", "Could not initialize the OCR engine for " + languageName + ".");
        }
    }
}
