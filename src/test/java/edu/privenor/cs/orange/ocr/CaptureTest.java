/*
 * Runs CaptureActivity under Robolectric on synthetic camera frames. Each test starts the local
 * results server and points the JVM's HTTP proxy at it, opens a lottery screen and presses its
 * scan button, then takes the intent that the screen started for a result. The helpers then drive
 * the scan: frame draws a ticket and converts it to NV21, startScan builds the activity and waits
 * for the engine, and show feeds one frame to the camera's preview callback. The tests check the
 * reading, the prize text and the result intent handed back. show must get an activity returned by
 * startScan, because it uses that activity's opened camera.
 */
package edu.privenor.cs.orange.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Environment;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.qualara.xoso.R;
import com.qualara.xoso.ui.MainActivity;

import app.ResultsTabsTest;
import app.mega.DrawData;
import app.lottery.Max3DFragment;
import app.lottery.power.PowerFragment;
import app.mega.MegaFragment;
import com.qualara.xoso.tickets.TicketDetailActivity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import org.robolectric.shadows.ShadowAlertDialog;
import scanner.ocr.android.capture.core.CaptureActivityHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.ResultsServer;

/** Scanning a ticket: CaptureActivity, its camera and OCR pipeline, frames given as NV21 bytes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {
    /**
     * A new server is started for each test and stopped in tearDown, so each test gets its own
     * port and fresh proxy settings.
     */
    ResultsServer server;

    @Before
    public void setUp() throws Exception {
        new ResultsTabsTest().resetStores();
        // start sets http.proxyHost and http.proxyPort, so the app's plain-HTTP requests for
        // results are answered from the stubs/data files.
        server = ResultsServer.start(ResultsServer.DEFAULT_DATA);
        // The scan screen runs with external storage reported as mounted and the camera permission
        // already held, as on a device that is ready to scan.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        // Frees the port; the proxy system properties stay set until the next setUp overwrites
        // them.
        server.stop();
    }

    /** What the camera sees: grey surroundings, a white ticket in the framing rectangle, the text on it. */
    public static byte[] frame(int width, int height, Rect ticket, String text) {
        // The ticket is drawn exactly inside the given rectangle, so a crop to the framing
        // rectangle sees white paper with black text on a grey background.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.GRAY);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawRect(ticket, paint);
        paint.setColor(Color.BLACK);
        String[] lines = text.split("\n");
        // The font size is the smaller of two limits: the lines filling 60% of the ticket's
        // height, and 1.6 × width divided by the whole text's length, newlines included. Example:
        // a 400×100 ticket with "02 12 21 30 36 44" (17 chars, 1 line) gives min(60, 37.6) = 37.6.
        // An empty text makes the width limit infinite, so the height limit decides.
        float size = Math.min(ticket.height() * 0.6f / lines.length, ticket.width() * 1.6f / text.length());
        paint.setTextSize(size);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], ticket.left + size / 2, ticket.top + size * (1.5f * i + 1.2f), paint);
        }
        return nv21(bitmap);
    }

    /** A camera frame of the picture: its grey levels, then neutral colour. */
    public static byte[] nv21(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // NV21 holds a full-size luma plane followed by an interleaved chroma plane of half that
        // size, so the array is 1.5 bytes per pixel.
        byte[] nv21 = new byte[pixels.length * 3 / 2];
        // Every byte starts at 128, which is zero chroma. The loop then overwrites only the first
        // width×height bytes, so the chroma plane stays colourless.
        java.util.Arrays.fill(nv21, (byte) 128);
        for (int i = 0; i < pixels.length; i++) {
            // The luma is the 0.299/0.587/0.114 weighting in thousandths, and alpha is ignored.
            // White gives 255. Color.GRAY (0x888888) gives 136. Values above 127 become negative
            // Java bytes with the same bit pattern.
            nv21[i] = (byte) ((((pixels[i] >> 16) & 0xFF) * 299 + ((pixels[i] >> 8) & 0xFF) * 587 + (pixels[i] & 0xFF) * 114) / 1000);
        }
        return nv21;
    }

    /** Starts the scan screen as its caller would and waits until the camera asks for frames. */
    public static CaptureActivity startScan(Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume with the caller's intent.
        CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        // Polls until the activity sets isEngineReady. Frames sent before the OCR engine is up
        // would have nothing to read them.
        ResultsTabsTest.waitUntil(() -> scan.isEngineReady);
        SurfaceView preview = scan.findViewById(R.id.preview_view);
        // Robolectric does not create the preview surface on its own, so the surface callback is
        // invoked directly with the preview's holder.
        scan.surfaceCreated(preview.getHolder());
        return scan;
    }

    /** Shows the camera a ticket with the text and waits for the reading. */
    public static void show(CaptureActivity scan, String text) throws Exception {
        android.hardware.Camera camera = scan.cameraManager.camera;
        // The frame is built at the camera's preview size, and the ticket is placed at the framing
        // rectangle in preview coordinates, so the two match pixel for pixel.
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(size.width, size.height, scan.cameraManager.getFramingRectInPreview(), text));
        // The reading is done when the result panel becomes visible.
        ResultsTabsTest.waitUntil(() -> scan.resultView.getVisibility() == View.VISIBLE);
    }

    @Test
    public void megaScanFromTheTabReadsTheTicketAndReturnsIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tab 0 is the Mega page; the test waits until its four draws from the data files are
        // loaded.
        main.viewPager.setCurrentItem(0);
        ResultsTabsTest.waitUntil(() -> DrawData.resultMap.size() == 4);
        MegaFragment mega = MegaFragment.instance;
        mega.getView().findViewById(R.id.btn_scan).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;

        CaptureActivity scan = startScan(intent);
        show(scan, "02 12 21 30 36 44");
        // The on-screen reading separates the numbers with two spaces.
        assertEquals("02  12  21  30  36  44", ((TextView) scan.findViewById(R.id.ocr_result_text_view)).getText().toString().trim());
        String result = ((TextView) scan.findViewById(R.id.tv_result)).getText().toString();
        assertTrue(result, result.startsWith("Chúc mừng bạn đã trúng Mega 6/45!!!"));
        assertTrue(result, result.contains("Trúng Giải Nhất: 10.000.000đ"));

        // Called directly with no view, as the confirm button would call it.
        scan.gotCorrectResult(null);
        assertTrue(scan.isFinishing());
        Intent back = shadowOf(scan).getResultIntent();
        assertEquals("YES", back.getStringExtra("SHOW_AD"));
        // Robolectric does not route the result back by itself, so the fragment's onActivityResult
        // gets the result intent directly.
        mega.onActivityResult(1, Activity.RESULT_OK, back);
        // The search box gets each number followed by one space, hence the trailing space.
        assertEquals("02 12 21 30 36 44 ", mega.searchInput.getText().toString());
    }

    @Test
    public void aWrongReadingIsSkippedAndTheTicketScreenGetsTheRightOne() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TicketDetailActivity ticket = Robolectric.buildActivity(TicketDetailActivity.class).setup().get();
        ticket.findViewById(R.id.btn_scan).performClick();
        CaptureActivity scan = startScan(shadowOf(ticket).getNextStartedActivityForResult().intent);

        show(scan, "01 07 12 33 40 45");
        // Rejecting the reading hides the panel and puts the handler back into continuous
        // scanning.
        scan.gotWrongResult(null);
        assertEquals(View.GONE, scan.resultView.getVisibility());
        assertEquals(CaptureActivityHandler.State.CONTINUOUS, CaptureActivityHandler.state);
        android.hardware.Camera.Size size = scan.cameraManager.camera.getParameters().getPreviewSize();
        // The same rejected text is shown again.
        shadowOf(scan.cameraManager.camera).invokePreviewCallback(
                frame(size.width, size.height, scan.cameraManager.getFramingRectInPreview(), "01 07 12 33 40 45"));
        // A fixed wait of about one second (50 × 20 ms) while the main looper runs. The expected
        // outcome is that nothing appears, so there is no event to wait for.
        for (int i = 0; i < 50; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("the rejected reading is skipped", View.GONE, scan.resultView.getVisibility());

        // The last number differs from the rejected reading, so this reading is displayed.
        show(scan, "01 07 12 33 40 44");
        // With a result on screen, Back hides it and keeps the activity open.
        scan.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Back first resumes scanning", View.GONE, scan.resultView.getVisibility());
        show(scan, "03 11 19 27 38 42");
        scan.gotCorrectResult(null);
        ticket.onActivityResult(1, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        assertEquals("03 11 19 27 38 42 ", ticket.input.getText().toString());
    }

    @Test
    public void powerScanWithTheSys7BoxReadsSevenNumbers() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.viewPager.setCurrentItem(1);
        ResultsTabsTest.waitUntil(() -> app.lottery.power.PowerResults.resultsByDate.size() == 3);
        // The Power page's fragment is looked up from the pager, not from a static instance.
        PowerFragment power = ResultsTabsTest.fragment(main, PowerFragment.class);
        power.getView().findViewById(R.id.btn_scan).performClick();
        CaptureActivity scan = startScan(shadowOf(main).getNextStartedActivityForResult().intent);
        // Ticking the sys7 box switches the framing rectangle and sets page segmentation mode 3,
        // for the seven numbers printed over two lines.
        assertEquals(scan.cameraManager.defaultFramingRect, scan.cameraManager.getFramingRect());
        ((CheckBox) scan.findViewById(R.id.chk_scan_sys7)).performClick();
        assertEquals(scan.cameraManager.sys7FramingRect, scan.cameraManager.getFramingRect());
        assertEquals(3, scan.pageSegmentationMode);
        // A pause and resume reopen the camera; the sys7 rectangle must survive that.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(scan);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(scan);
        assertEquals(scan.cameraManager.sys7FramingRect, scan.cameraManager.getFramingRect());

        show(scan, "02 17 25 33\n39 44 51");
        assertEquals("02  17  25  33  39  44  51", ((TextView) scan.findViewById(R.id.ocr_result_text_view)).getText().toString().trim());
        String result = ((TextView) scan.findViewById(R.id.tv_result)).getText().toString();
        assertTrue(result, result.startsWith("Chúc mừng bạn đã trúng Power 6/55!!!"));
        // The first Back hides the result and the second finishes the activity, returning SHOW_AD.
        scan.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        scan.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(scan.isFinishing());
        assertEquals("YES", shadowOf(scan).getResultIntent().getStringExtra("SHOW_AD"));
    }

    @Test
    public void max3dScansFromTheRowTapsAndMax4dFromItsExtras() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.viewPager.setCurrentItem(2);
        Max3DFragment max3d = Max3DFragment.instance;
        ResultsTabsTest.waitUntil(() -> !max3d.refreshing);
        // A tap on row 1 of the Max 3D list starts the scan, since this page has no scan button.
        max3d.resultList.performItemClick(null, 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        CaptureActivity scan = startScan(intent);
        show(scan, "342\n765");
        assertEquals("342  765", ((TextView) scan.findViewById(R.id.ocr_result_text_view)).getText().toString().trim());
        String result = ((TextView) scan.findViewById(R.id.tv_result)).getText().toString();
        assertTrue(result, result.contains("Thứ Tư 09/12/2026"));
        assertTrue(result, result.contains("Trúng Giải Nhất 3D+: 40.000.000đ"));
        scan.gotCorrectResult(null);
        // receiveResult delivers the result through MainActivity with the original intent, so the
        // activity dispatches it to the fragment.
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        assertEquals("342 765 ", max3d.searchInput.getText().toString());

        main.viewPager.setCurrentItem(3);
        app.lottery.ticket.Max3DFragment pro = app.lottery.ticket.Max3DFragment.instance;
        ResultsTabsTest.waitUntil(() -> !pro.loading);
        pro.listView.performItemClick(null, 0, 0);
        intent = shadowOf(main).getNextStartedActivityForResult().intent;
        scan = startScan(intent);
        show(scan, "415\n238");
        scan.gotCorrectResult(null);
        shadowOf(main).receiveResult(intent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        // Waits for the search that the returned numbers trigger to fill the result list.
        ResultsTabsTest.waitUntil(() -> pro.resultAdapter.getCount() == 1);
        assertEquals("415 238 ", pro.editText.getText().toString());

        // Max 4D is scanned from a direct intent whose extras carry the draw's prizes. 1375 is one
        // of the SECOND_PRIZES values.
        Intent max4d = new Intent(RuntimeEnvironment.getApplication(), CaptureActivity.class)
                .putExtra("DATE", "09/12/2026").putExtra("FIRST_PRIZES", "4821").putExtra("SECOND_PRIZES", "1375,9062")
                .putExtra("THIRD_PRIZES", "5590,2718,0364").putExtra("CONSOLATION_PRIZES", "x821,xx21")
                .putExtra("WINNING_SHARES", "Nhất^1^15.000.000");
        scan = startScan(max4d);
        show(scan, "1375");
        result = ((TextView) scan.findViewById(R.id.tv_result)).getText().toString();
        assertTrue(result, result.startsWith("Chúc mừng bạn đã trúng Max 4D!!!"));
    }

    @Test
    public void anEngineThatCannotStartShowsTheErrorDialog() throws Exception {
        // The language preference is set to Vietnamese. The test expects no Vietnamese traineddata
        // to exist, so the engine's init fails.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("preferences_help_version_shown", 1).putString("sourceLanguageCodeOcrPref", "vie").commit();
        CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class,
                new Intent().putExtra("CAPTURE_TYPE", "MEGA")).setup().get();
        // The dialog appears asynchronously after the failed init, hence the polling.
        ResultsTabsTest.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Could not initialize the OCR engine for Vietnamese.", shadowOf(dialog).getMessage().toString());
        assertTrue(!scan.isEngineReady);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button's action runs once the main looper is idled, and that action
        // finishes the activity.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(scan.isFinishing());
    }
}
