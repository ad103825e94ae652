/*
 * Checks that play in real mode streams audio from a ReceiverStandIn and that pause ends the
 * stream. Play and pause are driven through MainActivity's buttons. The MediaService start request
 * this produces is then built by hand from the next started-service intent. The service's
 * AudioStreamClientExecutor and an AudioStreamClient are reached by reflection to inspect or drive
 * them. Registration and streaming run on real threads, so await polls in real time while idling
 * the main looper.
 */
package com.bravivo.clovitekaudio.presentation.main;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import com.bravivo.clovitekaudio.AppSettingsController;
import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.core.AudioStreamClient;
import com.bravivo.clovitekaudio.core.AudioStreamClientExecutor;
import com.bravivo.clovitekaudio.service.MediaService;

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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import standin.ReceiverStandIn;

/**
 * Real mode: play registers the phone with the receiver stand-in through MediaService, its RTP
 * stream becomes the spectrum VisualizerView draws, and pause unregisters and ends the stream.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainPlayerTest.SessionRouting.class)
public class ReceiverStreamTest {

    private Application mApp;
    private ReceiverStandIn mReceiver;
    private ActivityController<MainActivity> mController;
    private ServiceController<MediaService> mService;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        EventBus.getDefault().removeAllStickyEvents();
        AppSettingsController settings = new AppSettingsController(mApp);
        settings.setDemoMode(false);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Any media source reports a 1000 ms duration and no preparation delay, so the shadow
        // MediaPlayer can prepare whatever the app loads.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        mReceiver = new ReceiverStandIn("Living Room", "127.0.0.1", "secret");
        // startHttp is used rather than start, and the device is chosen directly by
        // setCurrentDevice below, with number 1, before the activity is built.
        mReceiver.startHttp();
        settings.setCurrentDevice("Living Room", 1, "127.0.0.1");
        mController = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        // The service is destroyed only if a test built it and MediaService still reports a live
        // instance.
        if (mService != null && MediaService.getInstance() != null) mService.destroy();
        mController.pause().stop().destroy();
        mReceiver.stop();
    }

    /**
     * Polls every 20 ms for up to 10 s of real time and idles the main looper between checks so
     * results posted from worker threads get handled; the final assertion fails the test if the
     * condition never held.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void stopThenStartAtOnceKeepsTheNewStreamPlayingAndStoppable() throws Exception {
        MainActivity activity = mController.get();
        // ll_play opens the player screen, whose R.id.image toggles play and pause.
        activity.findViewById(R.id.ll_play).performClick();
        shadowOf(getMainLooper()).idle();
        activity.findViewById(R.id.image).performClick();
        // Robolectric records startService without running the service, so the intent is taken
        // back and the service is created and started by hand.
        mService = Robolectric.buildService(MediaService.class, shadowOf(mApp).getNextStartedService()).create().startCommand(0, 1);
        await(() -> "127.0.0.1".equals(mReceiver.getRegisteredIp()));
        AudioStreamClientExecutor executor = ReflectionHelpers.getField(mService.get(), "mAudioStreamClientExecutor");
        // Both fields are private; the first server object is kept so the await below can tell
        // when startServer has replaced it.
        Object first = ReflectionHelpers.getField(executor, "server");

        // the start comes before the receiver has answered the stop's remove call
        executor.stopServer();
        executor.startServer("127.0.0.1");
        // Passes only once a new server exists and the phone is registered again, so the remove
        // sent for the first stream did not leave the receiver unregistered.
        await(() -> ReflectionHelpers.getField(executor, "server") != first
                && "127.0.0.1".equals(mReceiver.getRegisteredIp()));
        assertTrue(executor.isPlaying("127.0.0.1"));

        // A last stop must still unregister, which shows the new stream can be stopped.
        executor.stopServer();
        await(() -> mReceiver.getRegisteredIp() == null);
    }

    @Test
    public void reRegistrationWithTheReceiverGoneDoesNotThrowOutOfTheTimerTask() {
        // The receiver is stopped first so that the re-registration inside the task gets no
        // answer.
        mReceiver.stop();
        AudioStreamClient client = new AudioStreamClient("127.0.0.1", null);
        ReflectionHelpers.callInstanceMethod(client, "startUpdatePublishTask");
        // Running the task directly on the test thread makes anything it throws fail the test,
        // instead of ending the Timer's own thread.
        TimerTask task = ReflectionHelpers.getField(client, "mTimerTask");
        try {
            task.run();
        } finally {
            // Runs even when run() throws, so no timer outlives the test.
            ReflectionHelpers.callInstanceMethod(client, "stopUpdatePublishTask");
        }
    }

    @Test
    public void playRegistersAndDrawsStreamSpectrumThenPauseRemovesAndStreamStops() throws Exception {
        MainActivity activity = mController.get();
        activity.findViewById(R.id.ll_play).performClick();
        shadowOf(getMainLooper()).idle();
        View play = activity.findViewById(R.id.image);
        play.performClick();
        Intent started = shadowOf(mApp).getNextStartedService();
        mService = Robolectric.buildService(MediaService.class, started).create().startCommand(0, 1);

        await(() -> "127.0.0.1".equals(mReceiver.getRegisteredIp()));
        View visualizer = activity.findViewById(R.id.spectreViz);
        // mFFT stays null until the visualizer has drawn a spectrum from stream data.
        await(() -> ReflectionHelpers.getField(visualizer, "mFFT") != null);
        float[] spectrum = ReflectionHelpers.getField(visualizer, "mFFT");
        // 160 samples at 8 kHz: the stand-in's 1 kHz tone is bin 20
        int peak = 0;
        // Finds the index of the largest bin; ties keep the earlier bin.
        for (int i = 0; i < spectrum.length; i++) if (spectrum[i] > spectrum[peak]) peak = i;
        // The 80 bins are half of the 160 samples; each bin is 8000 / 160 = 50 Hz wide, so 1000 Hz
        // lands in bin 1000 / 50 = 20.
        assertEquals(80, spectrum.length);
        assertEquals(20, peak);
        assertEquals(View.VISIBLE, visualizer.getVisibility());

        // A second click on the same toggle pauses.
        play.performClick();
        await(() -> mReceiver.getRegisteredIp() == null);
        assertEquals(View.INVISIBLE, visualizer.getVisibility());
        // the client lets go of port 5454 and nothing is sent to it any more
        DatagramSocket socket = null;
        long end = System.currentTimeMillis() + 5000;
        // Binding 5454 throws while the client still holds the port, so this retries every 20 ms
        // and rethrows once 5 s have passed.
        while (socket == null) {
            try {
                socket = new DatagramSocket(5454);
            } catch (SocketException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(20);
            }
        }
        try {
            // Waits 300 ms: any packet that arrives fails the test, and a timeout is the pass.
            socket.setSoTimeout(300);
            socket.receive(new DatagramPacket(new byte[1024], 1024));
            fail("packet after pause");
        } catch (SocketTimeoutException expected) {
            // no packet
        } finally {
            // Closing in finally frees the port even when the check fails.
            socket.close();
        }
    }
}
