/*
 * Robolectric tests of MainActivity in demo mode. They drive its device list, play button, volume
 * bar and navigation drawer, and run MediaService by hand from the intent that the play click
 * starts. A shadow routes the transport controls of the service's MediaController straight to its
 * MediaSession callback, reached by reflection, so play, pause and stop from the UI and the
 * notification take effect. Each test starts with sticky EventBus events cleared, demo mode on,
 * RECORD_AUDIO granted and every media source one second long. Teardown destroys the service, if
 * one remains, and then the activity.
 */
package com.bravivo.clovitekaudio.presentation.main;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravivo.clovitekaudio.AppSettingsController;
import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.TheApplication;
import com.bravivo.clovitekaudio.service.MediaService;
import com.google.android.material.navigation.NavigationView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * MainActivity in demo mode: the device list, the player with MediaService, the banner, the
 * volume, the notification and the drawer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainPlayerTest.SessionRouting.class)
public class MainPlayerTest {

    /**
     * Stands in for the system's media session service, which Robolectric lacks: hands the
     * transport controls of MediaService's controller to the callback of its session.
     */
    @Implements(MediaController.TransportControls.class)
    public static class SessionRouting {
        /**
         * The callback the app registered sits one level down: first MediaService's mSession, then
         * the session's mCallback object, then that object's own mCallback field.
         */
        private static MediaSession.Callback callback() {
            Object session = ReflectionHelpers.getField(MediaService.getInstance(), "mSession");
            return ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");
        }

        /**
         * Each control calls the session callback directly on the caller's thread, with no message
         * queue in between, so the state can be checked right after a click.
         */
        @Implementation
        protected void play() {
            callback().onPlay();
        }

        @Implementation
        protected void pause() {
            callback().onPause();
        }

        @Implementation
        protected void stop() {
            callback().onStop();
        }
    }

    private Application mApp;
    private AppSettingsController mSettings;
    private ActivityController<MainActivity> mActivityController;
    private MainActivity mActivity;
    private ServiceController<MediaService> mService;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Sticky events, such as a NetworkInfoWrapper posted in an earlier test, would otherwise
        // reach this test's subscribers as soon as they register.
        EventBus.getDefault().removeAllStickyEvents();
        mSettings = new AppSettingsController(mApp);
        mSettings.setDemoMode(true);
        // RECORD_AUDIO is granted so that VisualizerView can create its Visualizer instead of
        // logging a failed link.
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every source reports a duration of 1000 ms and no preparation delay, so a track ends
        // after one second of looper time; trackEndChangesTrackAndShowsBanner depends on this.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @After
    public void tearDown() {
        // A test may already have destroyed the service, so teardown destroys it only while
        // MediaService.getInstance still returns one.
        if (mService != null && MediaService.getInstance() != null) {
            mService.destroy();
        }
        if (mActivityController != null) {
            mActivityController.pause().stop().destroy();
        }
    }

    private void startActivity() {
        // setup runs the activity through create, start and resume and makes it visible; idling
        // then runs the work it posted.
        mActivityController = Robolectric.buildActivity(MainActivity.class).setup();
        mActivity = mActivityController.get();
        idle();
    }

    private void idle() {
        shadowOf(getMainLooper()).idle();
    }

    private View row(int position) {
        RecyclerView list = mActivity.findViewById(R.id.recyclerView);
        // Positions count from zero, while the device numbers shown in the rows start at 1.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void pick(int position) {
        // The pick is a click on the row's bg view, followed by running the work that the click
        // posts.
        row(position).findViewById(R.id.bg).performClick();
        idle();
    }

    private int drawableOf(ImageView image) {
        // Compares icons by the resource id their drawable was created from, such as btn_pause
        // against btn.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted with id 1; after the service is stopped it is null.
        return shadowOf(manager).getNotification(1);
    }

    /** Picks the first device and presses play: the service the fragment starts is run here. */
    private void startPlaying() {
        // The fragment only asks for the service to start. Robolectric records the intent, and the
        // service is built from it and given start id 1.
        startActivity();
        pick(0);
        mActivity.findViewById(R.id.image).performClick();
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(MediaService.class.getName(), started.getComponent().getClassName());
        mService = Robolectric.buildService(MediaService.class, started).create().startCommand(0, 1);
        idle();
    }

    private void sendNotificationIntent(Notification.Action action) {
        Intent intent = shadowOf(action.actionIntent).getSavedIntent();
        // Delivers the pending intent's saved intent to the running service as a new start
        // command, with start id 2.
        mService.withIntent(intent).startCommand(0, 2);
        idle();
    }

    @Test
    public void listShowsMockDevicesNumberedWithStoredName() {
        // Kitchen is stored as device 2 before start, so the second row shows the stored name in
        // place of its default.
        mSettings.setCurrentDevice("Kitchen", 2, "192.168.1.101");
        startActivity();

        assertEquals("My CloviFi", text(row(0), R.id.deviceName));
        assertEquals("1", text(row(0), R.id.deviceNumber));
        assertEquals("Kitchen", text(row(1), R.id.deviceName));
        assertEquals("2", text(row(1), R.id.deviceNumber));
        // With a device stored, the highlight on the TV tab is visible.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.img_tv_highlight).getVisibility());
    }

    @Test
    public void pickingDeviceStoresHighlightsAndOpensPlayer() {
        startActivity();
        // Picking row 1 stores its name, number 2 and its address, shows them in the player, and
        // moves the highlight to the play tab.
        pick(1);

        assertEquals("Bedroom TV", mSettings.getDeviceName());
        assertEquals(2, mSettings.getDeviceNumber());
        assertEquals("192.168.1.101", mSettings.getDeviceIp());
        assertEquals("Bedroom TV", text(mActivity.findViewById(R.id.container), R.id.txt_device_name));
        assertEquals("2", text(mActivity.findViewById(R.id.container), R.id.txt_device_number));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.img_play_highlight).getVisibility());

        // Back on the device list, the picked row's number is drawn in the accent colour and the
        // other rows' numbers in white.
        mActivity.findViewById(R.id.ll_tv).performClick();
        idle();
        assertEquals(Color.parseColor("#fdbd53"), ((TextView) row(1).findViewById(R.id.deviceNumber)).getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) row(0).findViewById(R.id.deviceNumber)).getCurrentTextColor());
    }

    @Test
    public void playStartsServiceNotificationAndVisualizerThenPauseShowsBanner() {
        startPlaying();

        assertTrue(MediaService.getInstance().isPlaying());
        assertEquals("Pause", notification().actions[0].title.toString());
        ImageView button = mActivity.findViewById(R.id.image);
        assertEquals(R.drawable.btn_pause, drawableOf(button));
        View visualizerView = mActivity.findViewById(R.id.spectreViz);
        assertEquals(View.VISIBLE, visualizerView.getVisibility());
        // The Visualizer is read by reflection; triggerDataCapture makes the shadow deliver one
        // capture, which has to fill mFFT through onFftDataCapture.
        Visualizer visualizer = ReflectionHelpers.getField(visualizerView, "mVisualizer");
        assertTrue(visualizer.getEnabled());
        shadowOf(visualizer).triggerDataCapture();
        assertNotNull(ReflectionHelpers.getField(visualizerView, "mFFT"));

        // Pausing switches the button to the play icon and the notification action to Play, shows
        // the banner, and releases the Visualizer.
        button.performClick();
        idle();
        assertFalse(MediaService.getInstance().isPlaying());
        assertEquals(R.drawable.btn, drawableOf(button));
        assertEquals("Play", notification().actions[0].title.toString());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.bannerView).getVisibility());
        assertNull(ReflectionHelpers.getField(visualizerView, "mVisualizer"));
    }

    @Test
    public void focusListenerPausesOnTransientLossAndResumesOnGain() {
        startPlaying();
        AudioManager audioManager = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        // Uses the listener from the last audio focus request, which the service made when
        // playback started.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;

        // A transient focus loss pauses playback, and a focus gain resumes it.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(MediaService.getInstance().isPlaying());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(MediaService.getInstance().isPlaying());
    }

    @Test
    public void destroyReleasesThePlayerAndLaterFocusLossIsIgnored() {
        startPlaying();
        AudioManager audioManager = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        // The player is read before destroy so that its state can be checked afterwards.
        MediaPlayer player = ReflectionHelpers.getField(MediaService.getInstance(), "mMediaPlayer");

        mService.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // There is no assertion here: both calls must simply not throw once the player has been
        // released.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    }

    @Test
    public void swipingTheTaskAwayReleasesThePlayer() {
        startPlaying();
        MediaPlayer player = ReflectionHelpers.getField(MediaService.getInstance(), "mMediaPlayer");

        // onTaskRemoved with a null intent, as when the task is swiped away, must bring the player
        // to the END state.
        mService.get().onTaskRemoved(null);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void pickingOtherDeviceChangesTrack() {
        startPlaying();
        int track = TheApplication.getInstance().getTrackId();

        // Opens the device list again and picks another row while the track is playing.
        mActivity.findViewById(R.id.ll_tv).performClick();
        idle();
        pick(1);

        assertNotEquals(track, TheApplication.getInstance().getTrackId());
        assertFalse(MediaService.getInstance().isPlaying());
    }

    @Test
    public void trackEndChangesTrackAndShowsBanner() {
        startPlaying();
        int track = TheApplication.getInstance().getTrackId();

        // Two seconds of looper time pass the one-second duration set in setUp, so the completion
        // handling runs.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertNotEquals(track, TheApplication.getInstance().getTrackId());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.bannerView).getVisibility());
        assertEquals(R.drawable.btn, drawableOf(mActivity.findViewById(R.id.image)));
    }

    @Test
    public void seekBarSetsMusicVolumeAndFollowsOutsideChange() {
        mSettings.setCurrentDevice("My CloviFi", 1, "192.168.1.100");
        startActivity();
        // With a device stored, ll_play opens the player screen that holds the volume bar.
        mActivity.findViewById(R.id.ll_play).performClick();
        idle();
        AudioManager audioManager = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        SeekBar seekBar = mActivity.findViewById(R.id.seek_volume);

        // Progress 3 becomes STREAM_MUSIC volume 3, so the bar's steps are used as volume steps
        // one to one.
        seekBar.setProgress(3);
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        // A volume change made outside the app is signalled as a content change on the
        // volume_music_speaker setting URI; idling delivers it, and the bar follows to 9.
        mApp.getContentResolver().notifyChange(Settings.System.getUriFor("volume_music_speaker"), null);
        idle();
        assertEquals(9, seekBar.getProgress());
    }

    @Test
    public void notificationIntentsReachSessionCallbacks() {
        startPlaying();

        // The first action toggles playback: Pause while playing, then Play once paused.
        sendNotificationIntent(notification().actions[0]);
        assertFalse(MediaService.getInstance().isPlaying());

        sendNotificationIntent(notification().actions[0]);
        assertTrue(MediaService.getInstance().isPlaying());

        // The notification's delete intent, sent as a start command, stops the service and removes
        // the notification.
        Intent stop = shadowOf(notification().deleteIntent).getSavedIntent();
        mService.withIntent(stop).startCommand(0, 3);
        idle();
        assertEquals(MediaService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
        assertNull(notification());
    }

    @Test
    public void drawerLinksOpenPagesAndBackFinishes() {
        startActivity();
        NavigationView navigationView = mActivity.findViewById(R.id.nav_view);
        String[] expected = {
                "https://www.audio-maker.example/products/wifi-receiver",
                "https://www.audio-maker.example/pages/company",
                "https://www.audio-maker.example/pages/privacy-policy"};
        int[] items = {R.id.nav_buy, R.id.nav_about, R.id.nav_privacy_policy};
        for (int i = 0; i < items.length; i++) {
            // performIdentifierAction runs the drawer's item handler as a tap would; each link
            // item must open a VIEW intent for its page, in the order of the two arrays.
            navigationView.getMenu().performIdentifierAction(items[i], 0);
            Intent opened = shadowOf(mActivity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(expected[i], opened.getDataString());
        }

        // The back-to-selection item finishes MainActivity, which returns the user to the
        // selection screen beneath it.
        navigationView.getMenu().performIdentifierAction(R.id.nav_back_to_selection, 0);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void wifiPickerResultReloadsTheDeviceList() {
        startActivity();
        Fragment list = mActivity.getSupportFragmentManager().findFragmentByTag(DeviceFragment.TAG);

        // The button asks for the system Wi-Fi picker for a result. RESULT_OK rebuilds the device
        // list, so a different fragment instance is found under the same tag.
        mActivity.findViewById(R.id.button).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(mActivity).getNextStartedActivityForResult();
        assertEquals("android.net.wifi.PICK_WIFI_NETWORK", picker.intent.getAction());
        shadowOf(mActivity).receiveResult(picker.intent, Activity.RESULT_OK, null);
        idle();

        assertNotSame(list, mActivity.getSupportFragmentManager().findFragmentByTag(DeviceFragment.TAG));
    }
}
