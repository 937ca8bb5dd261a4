/*
 * Builds MainActivity against the local results server and prints what the app shows, without
 * making assertions. start selects the tab, idles the main looper, saves a picture of the window
 * and prints one line per list row. The optional scan reuses CaptureTest's startScan and nv21 with
 * an image read from disk, then saves the scan screen. visibleList finds the page currently shown,
 * and collectText turns a view tree into one line of its visible text.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.qualara.xoso.R;
import com.qualara.xoso.ui.MainActivity;

import edu.privenor.cs.orange.ocr.CaptureActivity;
import edu.privenor.cs.orange.ocr.CaptureTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;

import stubs.ResultsServer;

/**
 * The app's start here: MainActivity in Robolectric against the stand-in results server. Saves the
 * screen as target/start.png and prints the visible tab's rows. -Dtab=N opens tab N first.
 * -Dscan=IMAGE then presses the tab's scan button (taps the newest row on the Max 3D tabs) and shows
 * the camera IMAGE (scaled to a preview frame): the reading and its result are printed and the
 * scan screen saved as target/scan.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        ResultsServer server = ResultsServer.start(ResultsServer.DEFAULT_DATA);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tab property must be an integer page index; any other non-empty value throws
        // NumberFormatException.
        String tab = System.getProperty("tab", "");
        if (tab.length() > 0) {
            activity.viewPager.setCurrentItem(Integer.parseInt(tab));
        }
        // About three seconds of looper idling (100 × 30 ms) let the tab's downloads and list fill
        // settle. Nothing checks that they finished.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        View root = activity.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, so this relies on setup() having laid
        // out the window.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Tab: " + activity.pagerAdapter.getPageTitle(activity.viewPager.getCurrentItem()));
        ListView list = visibleList(activity.viewPager);
        // Each row view is newly inflated from the adapter. When no visible list is found, no rows
        // are printed.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            StringBuilder row = new StringBuilder();
            collectText(list.getAdapter().getView(i, null, list), row);
            System.out.println("  " + row.toString().trim());
        }
        System.out.println("Screen saved to target/start.png");
        String image = System.getProperty("scan", "");
        if (image.length() > 0) {
            scan(activity, image);
        }
        // The server is stopped only when everything before it succeeds; an exception leaves it
        // running until the JVM exits.
        server.stop();
    }

    static void scan(MainActivity activity, String image) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ListView list = visibleList(activity.viewPager);
        // The scan button is searched two levels above the list, in the page's layout. A page
        // without one falls back to a row tap.
        View button = ((View) list.getParent().getParent()).findViewById(R.id.btn_scan);
        if (button != null) {
            button.performClick();
        } else {
            list.performItemClick(null, 0, 0);
        }
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        CaptureActivity scan = CaptureTest.startScan(intent);
        Camera.Size size = scan.cameraManager.camera.getParameters().getPreviewSize();
        byte[] bytes = java.nio.file.Files.readAllBytes(new java.io.File(image).toPath());
        // Scaling to the exact preview size makes the framing rectangle in preview coordinates
        // cover the same part of the image. An unreadable file decodes to null and fails here.
        Bitmap frame = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length), size.width, size.height, true);
        System.out.println("Scan: " + intent.getStringExtra("CAPTURE_TYPE") + ", reading the framing rectangle "
                + scan.cameraManager.getFramingRectInPreview().toShortString() + " of a " + size.width + "x" + size.height + " frame");
        shadowOf(scan.cameraManager.camera).invokePreviewCallback(CaptureTest.nv21(frame));
        // Waits up to 6 seconds (200 × 30 ms), stopping early once the result panel shows.
        for (int i = 0; i < 200 && scan.resultView.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        StringBuilder result = new StringBuilder();
        collectText(scan.resultView, result);
        // collectText skips the panel while it is hidden, so an empty buffer means no result was
        // displayed.
        System.out.println(result.length() > 0 ? "  " + result.toString().trim() : "  no numbers read");
        View root = scan.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/scan.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Scan screen saved to target/scan.png");
    }

    static ListView visibleList(ViewGroup pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The pager lays its pages side by side, so the page on screen is the one whose left
            // edge equals the scroll offset. For example, with 1080-pixel pages, showing the third
            // page scrolls to 2160, which is that page's left edge. Returns null if no page
            // matches.
            if (page.getLeft() == pager.getScrollX()) {
                return page.findViewById(com.qualara.xoso.R.id.list_view);
            }
        }
        return null;
    }

    static void collectText(View view, StringBuilder out) {
        // A hidden view ends the descent, so text inside a hidden parent is never collected.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Newlines become spaces so that each row prints on one line, and pieces are joined
            // with " | ".
            out.append(((TextView) view).getText().toString().replace('\n', ' ')).append(" | ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
