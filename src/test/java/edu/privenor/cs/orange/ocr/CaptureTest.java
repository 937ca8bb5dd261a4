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

import com.qualara.xoso.R;
import com.qualara.xoso.ui.MainActivity;

import app.ResultsTabsTest;
import app.mega.DrawData;
import app.mega.MegaFragment;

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
    ResultsServer server;

    @Before
    public void setUp() throws Exception {
        new ResultsTabsTest().resetStores();
        server = ResultsServer.start(ResultsServer.DEFAULT_DATA);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** What the camera sees: grey surroundings, a white ticket in the framing rectangle, the text on it. */
    public static byte[] frame(int width, int height, Rect ticket, String text) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.GRAY);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawRect(ticket, paint);
        paint.setColor(Color.BLACK);
        String[] lines = text.split("\n");
        float size = Math.min(ticket.height() * 0.7f / lines.length, ticket.width() * 1.6f / text.length());
        paint.setTextSize(size);
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], ticket.left + size / 2, ticket.top + size * (i + 1.1f), paint);
        }
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int i = 0; i < pixels.length; i++) {
            nv21[i] = (byte) (pixels[i] & 0xFF);
        }
        java.util.Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        return nv21;
    }

    /** Starts the scan screen as its caller would and waits until the camera asks for frames. */
    public static CaptureActivity startScan(Intent intent) throws Exception {
        CaptureActivity scan = Robolectric.buildActivity(CaptureActivity.class, intent).setup().get();
        ResultsTabsTest.waitUntil(() -> scan.isEngineReady);
        SurfaceView preview = scan.findViewById(R.id.preview_view);
        scan.surfaceCreated(preview.getHolder());
        return scan;
    }

    /** Shows the camera a ticket with the text and waits for the reading. */
    public static void show(CaptureActivity scan, String text) throws Exception {
        android.hardware.Camera camera = scan.cameraManager.camera;
        android.hardware.Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(frame(size.width, size.height, scan.cameraManager.getFramingRectInPreview(), text));
        ResultsTabsTest.waitUntil(() -> scan.resultView.getVisibility() == View.VISIBLE);
    }

    @Test
    public void megaScanFromTheTabReadsTheTicketAndReturnsIt() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.viewPager.setCurrentItem(0);
        ResultsTabsTest.waitUntil(() -> DrawData.resultMap.size() == 4);
        MegaFragment mega = MegaFragment.instance;
        mega.getView().findViewById(R.id.btn_scan).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;

        CaptureActivity scan = startScan(intent);
        show(scan, "02 12 21 30 36 44");
        assertEquals("02  12  21  30  36  44", ((TextView) scan.findViewById(R.id.ocr_result_text_view)).getText().toString().trim());
        String result = ((TextView) scan.findViewById(R.id.tv_result)).getText().toString();
        assertTrue(result, result.startsWith("Chúc mừng bạn đã trúng Mega 6/45!!!"));
        assertTrue(result, result.contains("Trúng Giải Nhất: 10.000.000đ"));

        scan.gotCorrectResult(null);
        assertTrue(scan.isFinishing());
        Intent back = shadowOf(scan).getResultIntent();
        assertEquals("YES", back.getStringExtra("SHOW_AD"));
        mega.onActivityResult(1, Activity.RESULT_OK, back);
        assertEquals("02 12 21 30 36 44 ", mega.searchInput.getText().toString());
    }
}
