/*
 * Robolectric tests of the app's entry screens. The analytics events of a launch are counted from
 * the log. The splash buttons store the demo flag and open the selection screen or a web page, and
 * the splash clears a stored device. The selection screen starts MainActivity directly, or through
 * the setup guide when the guide returns RESULT_OK.
 */
package com.bravivo.clovitekaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.bravivo.clovitekaudio.presentation.SplashScreenActivity;
import com.bravivo.clovitekaudio.presentation.StartActivity;
import com.bravivo.clovitekaudio.presentation.main.MainActivity;
import com.bravivo.clovitekaudio.presentation.setup_guide.SetupIntroActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** The launch, the splash screen's buttons and the selection screen's two ways on. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Counts the log lines under the AnalyticsWrapper tag whose message starts with the event
     * name, so every launch made within one test adds to the same count.
     */
    private static long events(String name) {
        return ShadowLog.getLogsForTag("AnalyticsWrapper").stream().filter(l -> l.msg.startsWith(name)).count();
    }

    @Test
    public void launchSendsFirstOpenOnceAndAppStartEachTime() {
        // Two launches in one test: first_open must be logged on the first launch only, and
        // app_start on both.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();

        assertEquals(1, events("first_open"));
        assertEquals(2, events("app_start"));
    }

    @Test
    public void startAndStartDemoStoreTheDemoFlagAndOpenTheSelection() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Reads the same stored settings the buttons write, so isDemoMode shows the effect of each
        // click in turn.
        AppSettingsController settings = new AppSettingsController(splash);
        ShadowActivity shadow = shadowOf(splash);

        // The demo start comes first and the plain start second, so the second click must clear
        // the flag that the first one set.
        splash.findViewById(R.id.startDemoBtn).performClick();
        assertTrue(settings.isDemoMode());
        // getNextStartedActivity removes the intent it returns, so each assertion sees only the
        // activity started by the click just before it.
        assertEquals(StartActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        splash.findViewById(R.id.startBtn).performClick();
        assertFalse(settings.isDemoMode());
        assertEquals(StartActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        // The buy button starts a plain VIEW intent for a product page rather than an activity of
        // the app.
        splash.findViewById(R.id.buyBtn).performClick();
        Intent buy = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals("https://www.vendor.example/products/wifi-adapter", buy.getDataString());
    }

    @Test
    public void splashForgetsTheChosenDevice() {
        // Stores a device through the application context before the splash is created; after the
        // splash's setup, no device name may remain.
        new AppSettingsController(RuntimeEnvironment.getApplication()).setCurrentDevice("Kitchen", 1, "10.0.0.2");
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertNull(new AppSettingsController(splash).getDeviceName());
    }

    @Test
    public void selectionOpensMainOrTheGuideAndMainOnTheGuidesOk() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(start);

        // Listening needs no setup step, so MainActivity is started at once.
        start.findViewById(R.id.listenBtn).performClick();
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        start.findViewById(R.id.setupBtn).performClick();
        // The guide is started for a result; the started queue is cleared so that the null check
        // below sees only what the results start.
        ShadowActivity.IntentForResult guide = shadow.getNextStartedActivityForResult();
        assertEquals(SetupIntroActivity.class.getName(), guide.intent.getComponent().getClassName());
        shadow.clearNextStartedActivities();

        // A cancelled guide starts nothing; only RESULT_OK leads on to MainActivity.
        shadow.receiveResult(guide.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivity());

        shadow.receiveResult(guide.intent, Activity.RESULT_OK, new Intent());
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
