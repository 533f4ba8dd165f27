package host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallenex.android.utils.async.Pipeline;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part around the app, for the start command and the tests: the backend stand-in, the launch of
 * the LEANBACK_LAUNCHER activity, key presses, activity starts and finishes, and settling the main looper
 * and the background work.
 */
public class AppDriver {
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private final Backend backend;
    public final Application app = RuntimeEnvironment.getApplication();
    // the user has left to the launcher (HOME) and not come back yet
    private boolean inBackground;

    public AppDriver() throws Exception {
        backend = Backend.start(Backend.DEFAULT_PORT);
        continueClock();
    }

    /** With the backend stand-in answering from the given data file. */
    public AppDriver(java.io.File data) throws Exception {
        backend = Backend.start(Backend.DEFAULT_PORT, data);
        continueClock();
    }

    public void stop() {
        backend.stop();
        lastUptime = SystemClock.uptimeMillis();
    }

    // the clock when the last test stopped
    private static long lastUptime;

    /**
     * The Android clock (Robolectric's, which starts at 1970) starts at the machine's time, as the app's own
     * times do. Robolectric sets the clock back for each test but keeps the main thread's last frame time, so a
     * new animation would wait for the last test's time, the frames moving the clock on by as much (and firing
     * the timeouts on the way): the clock never goes back from where the last test stopped it.
     */
    private static void continueClock() {
        long start = Math.max(lastUptime, System.currentTimeMillis());
        ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(0, start - SystemClock.uptimeMillis())));
    }

    /** Launches the app's LEANBACK_LAUNCHER activity, as the TV launcher does. */
    public AppDriver launch() throws Exception {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // what the app's start posted (such as its service connections) runs before the activity, as on Android
        shadowOf(Looper.getMainLooper()).idle();
        launch(app.getPackageManager().getLeanbackLaunchIntentForPackage(app.getPackageName()));
        return this;
    }

    public Activity top() {
        return activities.isEmpty() ? null : activities.peek().get();
    }

    /** Presses and releases a key given by name (DPAD_DOWN, BACK, 5 ...); without an activity it does nothing. */
    public AppDriver press(String key) throws Exception {
        if (top() == null) {
            return this;
        }
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + key);
        key(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        key(new KeyEvent(KeyEvent.ACTION_UP, code));
        settle();
        return this;
    }

    /** The window's input stages for a key from the remote: pre-IME, the activity, then a D-pad focus move. */
    private void key(KeyEvent event) {
        View root = top().getWindow().getDecorView();
        if (root.dispatchKeyEventPreIme(event) || top().dispatchKeyEvent(event) || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        int direction;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_LEFT: direction = View.FOCUS_LEFT; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: direction = View.FOCUS_RIGHT; break;
            case KeyEvent.KEYCODE_DPAD_UP: direction = View.FOCUS_UP; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: direction = View.FOCUS_DOWN; break;
            default: return;
        }
        View focused = root.findFocus();
        View next = focused == null ? null : focused.focusSearch(direction);
        if (next != null) {
            next.requestFocus(direction);
        }
    }

    /** Text from the on-screen keyboard into the focused field, committed with its Next key. */
    public AppDriver type(String text) throws Exception {
        android.widget.EditText field = (android.widget.EditText) top().getWindow().getDecorView().findFocus();
        field.setText(text);
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_NEXT);
        settle();
        return this;
    }

    /** Lets the time pass on the app's clock and in real time too, so that what comes from outside meanwhile arrives. */
    public AppDriver waitInRealTime(long millis) throws Exception {
        Thread.sleep(millis);
        return waitFor(millis);
    }

    /** Lets the time pass on the app's clock. */
    public AppDriver waitFor(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
        return this;
    }

    /** Sends ACTION, or ACTION?key=value&key=value with string extras (URL-encoded), to the app's receivers. */
    public AppDriver broadcast(String action) throws Exception {
        String[] parts = action.split("\\?", 2);
        Intent intent = new Intent(parts[0]).setPackage(app.getPackageName());
        for (String pair : parts.length > 1 ? parts[1].split("&") : new String[0]) {
            String[] extra = pair.split("=", 2);
            intent.putExtra(URLDecoder.decode(extra[0], StandardCharsets.UTF_8),
                    extra.length > 1 ? URLDecoder.decode(extra[1], StandardCharsets.UTF_8) : "");
        }
        app.sendBroadcast(intent);
        settle();
        return this;
    }

    private void launch(Intent intent) throws Exception {
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> covered = activities.peek();
        if (covered != null) {
            covered.pause();
        }
        activities.push(Robolectric.buildActivity(cls, intent).setup());
        // a full-screen activity stops the one it covers; a floating one (a dialog) leaves it paused
        if (covered != null && !top().getWindow().isFloating()) {
            covered.stop();
        }
        settle();
    }

    /** Runs the main looper and background work until both stay idle; starts and finishes activities as Android would. */
    public void settle() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 3 && System.currentTimeMillis() < end) {
            updateSurfaces();
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = top() == null ? null : shadowOf(top()).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(app).getNextStartedActivity();
            }
            if (next != null && next.getComponent() != null) {
                launch(next);
                quiet = 0;
            } else if (top() != null && top().isFinishing()) {
                // as Android finishes the activity in front: it pauses, the one below comes back, then it stops and
                // goes; in the background it only goes
                ActivityController<? extends Activity> finished = activities.pop();
                if (!inBackground) {
                    finished.pause();
                    if (top() != null) {
                        activities.peek().restart().resume();
                    }
                    finished.stop();
                }
                finished.destroy();
                quiet = 0;
            } else {
                quiet = Pipeline.isIdle() && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
                Thread.sleep(20);
            }
        }
    }

    /**
     * Starts the job that the app scheduled for the service class as the job scheduler does: a new service gets
     * onStartJob with the job's parameters (its id and extras). Returns the service while the job goes on, null when
     * nothing is scheduled for the class or onStartJob returned false (the job is done).
     */
    public JobService startJob(String serviceClass) throws Exception {
        for (JobInfo info : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            if (info.getService().getClassName().equals(serviceClass)) {
                JobService job = (JobService) Robolectric.buildService(Class.forName(serviceClass).asSubclass(Service.class)).create().get();
                // the hidden constructor, as the scheduler calls it; no callback (Robolectric's jobFinished needs none)
                JobParameters params = new JobParameters(null, null, info.getId(), info.getExtras(), info.getTransientExtras(),
                        info.getClipData(), 0, false, info.isExpedited(), false, null, null, null);
                return job.onStartJob(params) ? job : null;
            }
        }
        System.out.println("Nothing is scheduled for " + serviceClass);
        return null;
    }

    /** Runs the job that the app scheduled for the service class until it finished (see startJob), at most 20 s. */
    public AppDriver runJob(String serviceClass) throws Exception {
        JobService job = startJob(serviceClass);
        long end = System.currentTimeMillis() + 20000;
        do {
            settle();
        } while (job != null && !shadowOf(job).getIsJobFinished() && System.currentTimeMillis() < end);
        return this;
    }

    /** Presses the key until the text is among the focused ones (at most ten times). */
    public AppDriver pressUntilFocused(String key, String text) throws Exception {
        for (int i = 0; i < 10 && !texts().contains("> " + text); i++) {
            press(key);
        }
        return this;
    }

    /** The texts on the top activity's screen, the focused ones marked with "> ". */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        if (top() != null) {
            View root = top().getWindow().getDecorView();
            collect(root, root.findFocus(), false, texts);
        }
        return texts;
    }

    private static void collect(View view, View focus, boolean inFocused, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        boolean focused = inFocused || view == focus;
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (textView.getText().length() > 0 && textView.getTransformationMethod() instanceof PasswordTransformationMethod) {
                text = "*".repeat(text.length());
            }
            if (text != null && text.length() > 0) {
                texts.add((focused ? "> " : "") + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int first = 0;
            for (int i = group.getChildCount() - 1; i > 0 && first == 0; i--) {
                if (hides(group.getChildAt(i), group)) {
                    first = i;
                }
            }
            for (int i = first; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), focus, focused, texts);
            }
        }
    }

    /** Whether the child covers all of the group with an opaque view, so that the earlier children can't be seen. */
    private static boolean hides(View child, ViewGroup group) {
        if (child.getVisibility() != View.VISIBLE || child.getWidth() < group.getWidth() || child.getHeight() < group.getHeight()) {
            return false;
        }
        if (child.isOpaque()) {
            return true;
        }
        if (child instanceof ViewGroup) {
            ViewGroup inner = (ViewGroup) child;
            for (int i = 0; i < inner.getChildCount(); i++) {
                if (hides(inner.getChildAt(i), group)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** HOME: the user leaves to the TV's launcher; the top activity is paused, stopped and its state saved, as Android does. */
    public AppDriver home() throws Exception {
        if (!inBackground && top() != null) {
            activities.peek().pause().stop().saveInstanceState(new Bundle());
            inBackground = true;
        }
        settle();
        return this;
    }

    /**
     * LAUNCH: the launcher's intent again, delivered to the running app as Android delivers it to a singleTask
     * activity at the root of its task: the activities above it are finished, it gets the intent by onNewIntent
     * (paused if it was in front) and comes to the front again (restarted if it was stopped or covered).
     */
    public AppDriver launchAgain() throws Exception {
        if (top() == null) {
            // the app was closed: the launcher starts it anew
            inBackground = false;
            return launch();
        }
        Intent intent = app.getPackageManager().getLeanbackLaunchIntentForPackage(app.getPackageName());
        boolean restart = inBackground || activities.size() > 1;
        if (!inBackground) {
            activities.peek().pause();
            if (restart) {
                activities.peek().stop();
            }
        }
        while (activities.size() > 1) {
            activities.pop().destroy();
        }
        inBackground = false;
        ActivityController<? extends Activity> root = activities.peek().newIntent(intent);
        (restart ? root.restart() : root).resume();
        settle();
        return this;
    }

    /** The TV without an active network (network=off in the start command), until connect. */
    public AppDriver withoutNetwork() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        return this;
    }

    /** CONNECT: the TV's Ethernet becomes the active network and Android sends the connectivity broadcast. */
    public AppDriver connect() throws Exception {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        return broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    // The window system's part for SurfaceViews: the holders with the surfaces it has given out.
    private final Map<SurfaceView, SurfaceHolder> surfaces = new HashMap<>();

    /**
     * Gives the shown SurfaceViews of the resumed activity in front a surface (surfaceCreated, surfaceChanged) and
     * takes it back from any other (surfaceDestroyed), as the window system does; Robolectric gives none.
     */
    private void updateSurfaces() {
        List<SurfaceView> shown = new ArrayList<>();
        if (top() != null && top().isResumed()) {
            findSurfaceViews(top().getWindow().getDecorView(), shown);
        }
        for (Iterator<Map.Entry<SurfaceView, SurfaceHolder>> it = surfaces.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<SurfaceView, SurfaceHolder> entry = it.next();
            if (!shown.contains(entry.getKey())) {
                it.remove();
                for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(entry.getKey()).getFakeSurfaceHolder().getCallbacks())) {
                    callback.surfaceDestroyed(entry.getValue());
                }
            }
        }
        for (SurfaceView view : shown) {
            if (!surfaces.containsKey(view)) {
                Surface surface = new Surface(new SurfaceTexture(0));
                SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
                    @Override
                    public Surface getSurface() {
                        return surface;
                    }
                };
                surfaces.put(view, holder);
                for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
                }
            }
        }
    }

    private static void findSurfaceViews(View view, List<SurfaceView> found) {
        if (view instanceof SurfaceView && view.isShown()) {
            found.add((SurfaceView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findSurfaceViews(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }
}
