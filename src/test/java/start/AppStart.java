package start;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.qualara.xoso.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubs.ResultsServer;

/**
 * The app's start here: MainActivity in Robolectric against the stand-in results server. Saves the
 * screen as target/start.png and prints the visible tab's rows. -Dtab=N opens tab N first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        ResultsServer server = ResultsServer.start(ResultsServer.DEFAULT_DATA);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String tab = System.getProperty("tab", "");
        if (tab.length() > 0) {
            activity.viewPager.setCurrentItem(Integer.parseInt(tab));
        }
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Tab: " + activity.pagerAdapter.getPageTitle(activity.viewPager.getCurrentItem()));
        ListView list = visibleList(activity.viewPager);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            StringBuilder row = new StringBuilder();
            collectText(list.getAdapter().getView(i, null, list), row);
            System.out.println("  " + row.toString().trim());
        }
        System.out.println("Screen saved to target/start.png");
        server.stop();
    }

    static ListView visibleList(ViewGroup pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                return page.findViewById(com.qualara.xoso.R.id.list_view);
            }
        }
        return null;
    }

    static void collectText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText().toString().replace('\n', ' ')).append(" | ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
