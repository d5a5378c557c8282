package start;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.valrevan.aosdown.AppHarness;
import com.valrevan.aosdown.MainActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (./start): opens MainActivity as a user opens the app, then follows a deep link
 * to a download list of the portal stand-in; prints what the screen shows and writes a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        AppHarness.prepare(100 * AppHarness.GB);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== main screen at start");
        print(activity.getWindow().getDecorView(), "");
        ShadowLooper.idleMainLooper(2500, TimeUnit.MILLISECONDS);
        System.out.println("== main screen after the intro");
        print(activity.getWindow().getDecorView(), "");
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("valrevanaos://down?idx=1&str=")));
        AppHarness.waitFor(() -> activity.downsaveView.getVisibility() == View.VISIBLE && activity.downloadList.size() > 0);
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        System.out.println("== after the link valrevanaos://down?idx=1 (list " + activity.downloadList.size() + " items)");
        print(screen, "");
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String path = System.getProperty("start.screenshot", "target/start-screen.png");
        try (OutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + path);
        AppHarness.portal.stop();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println(indent + "WebView: " + ((WebView) view).getUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (!(view instanceof ViewGroup)) {
            System.out.println(indent + view.getClass().getSimpleName());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
