/*
 * Checks that push messages arriving as the platform's receive broadcast reach the user: at once
 * in the foreground, and at the next launch when they arrived in the background, each shown only
 * once. push() sends the broadcast, then polls WorkManager for the unique work named after the
 * message id until that work has finished. The last part re-initialises PushNotifications with a
 * handler that records each payload's sent date, to check how google.sent_time is read.
 */
package com.vallenex.itvfusion.tv.yourtv.pushnotifications;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.vallenex.android.pushnotifications.PushNotifications;
import com.vallenex.itvfusion.tv.yourtv.BuildConfig;
import com.vallenex.itvfusion.tv.yourtv.SingleActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import host.AppDriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// OneSignal keeps its state per process (bound to the first app it sees), so pom.xml runs this class in a JVM of its own.
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
    private AppDriver driver;

    @After
    public void tearDown() {
        if (driver != null) {
            driver.stop();
        }
    }

    /** Hands a message to OneSignal's receiver as FCM delivers it, then waits until OneSignal has processed it. */
    private void push(String id, String extras) throws Exception {
        // The id goes into the URL-encoded "custom" JSON as "i", and the same id names the unique
        // work polled below.
        String custom = URLEncoder.encode("{\"i\":\"" + id + "\"}", StandardCharsets.UTF_8);
        driver.broadcast("com.google.android.c2dm.intent.RECEIVE?custom=" + custom + "&" + extras);
        WorkManager workManager = WorkManager.getInstance(driver.app);
        // Polls at most 100 times, settling the driver each round. If the work never finishes, the
        // loop just ends and the later assertions decide the outcome.
        for (int i = 0; i < 100; i++) {
            driver.settle();
            List<WorkInfo> work = workManager.getWorkInfosForUniqueWork(id).get();
            if (!work.isEmpty() && work.get(0).getState().isFinished()) {
                break;
            }
        }
        // One more settle after the work has finished lets anything it posted run before the test
        // checks the screen.
        driver.settle();
    }

    @Test
    public void pushedMessageShowsInFrontAtOnceAndFromTheBackgroundAtTheNextLaunch() throws Exception {
        driver = new AppDriver();
        driver.launch();
        // Going home first means the message arrives in the background, so SingleActivity stays in
        // front until the next launch.
        driver.home();
        push("bg-1", "title=Tonight&alert=Final+at+nine");
        assertTrue(driver.top() instanceof SingleActivity);

        driver.launchAgain();
        assertTrue(driver.top() instanceof PushNotificationActivity);
        assertTrue(driver.texts().containsAll(List.of("Tonight", "Final at nine")));

        driver.press("DPAD_CENTER");
        // After the message is dismissed, SingleActivity is in front, so it is shown only once.
        assertTrue("shown once", driver.top() instanceof SingleActivity);
        push("fg-1", "title=News&alert=New+channel+added");
        assertTrue(driver.top() instanceof PushNotificationActivity);
        assertTrue(driver.texts().containsAll(List.of("News", "New channel added")));

        // the sent date is read from the payload, and is 0 where it can't be
        Map<String, Long> sentDates = Collections.synchronizedMap(new HashMap<>());
        PushNotifications.init(driver.app, BuildConfig.PUSH_NOTIFICATIONS_ON_BACKGROUND_POLICY,
                (handler, payload) -> sentDates.put(payload.title, payload.sentDate));
        push("sd-1", "title=Dated&alert=a&google.sent_time=1700000000000");
        push("sd-2", "title=Undated&alert=b&google.sent_time=yesterday");
        // A numeric google.sent_time is kept as given, and a non-numeric one becomes 0.
        assertEquals(Long.valueOf(1700000000000L), sentDates.get("Dated"));
        assertEquals(Long.valueOf(0), sentDates.get("Undated"));
    }
}
