package host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): runs the app on the Robolectric host and plays the steps of -Dsteps, comma
 * separated, one at a time: a key name (DPAD_DOWN, DPAD_CENTER, BACK, 0-9 ...), wait:MILLIS (real time too),
 * broadcast:ACTION or broadcast:ACTION?key=value&amp;key=value (string extras, URL-encoded), job:SERVICE_CLASS, HOME,
 * LAUNCH or CONNECT; -Dnetwork=off starts the TV without an active network. After each step it prints the visible
 * texts (the focused one marked with '>') and a toast shown during the step, and writes target/host/step-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    @Test
    public void run() throws Exception {
        AppDriver driver = new AppDriver();
        try {
            if ("off".equals(System.getProperty("network"))) {
                driver.withoutNetwork();
            }
            driver.launch();
            show(driver, "start", 0, 0);
            int n = 0;
            for (String step : System.getProperty("steps", "").split(",")) {
                step = step.trim();
                int toasts = ShadowToast.shownToastCount();
                if (step.startsWith("wait:")) {
                    driver.waitInRealTime(Long.parseLong(step.substring(5)));
                } else if (step.startsWith("broadcast:")) {
                    driver.broadcast(step.substring(10));
                } else if (step.startsWith("job:")) {
                    driver.runJob(step.substring(4));
                } else if (step.equals("HOME")) {
                    driver.home();
                } else if (step.equals("LAUNCH")) {
                    driver.launchAgain();
                } else if (step.equals("CONNECT")) {
                    driver.connect();
                } else if (!step.isEmpty()) {
                    driver.press(step);
                } else {
                    continue;
                }
                show(driver, step, ++n, toasts);
            }
        } finally {
            driver.stop();
        }
    }

    /** The step's screen, and the latest toast if the app showed any since the count of toasts before the step. */
    private static void show(AppDriver driver, String step, int n, int toasts) throws Exception {
        System.out.println("== step " + n + ": " + step);
        Activity top = driver.top();
        System.out.println(top == null ? "(no activity)" : "[" + top.getClass().getSimpleName() + "]");
        for (String text : driver.texts()) {
            System.out.println("  " + text);
        }
        if (ShadowToast.shownToastCount() > toasts) {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
        if (top == null) {
            return;
        }
        View root = top.getWindow().getDecorView();
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/host");
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, "step-" + n + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
