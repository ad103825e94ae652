/*
 * Receives RTP packets over UDP from one server and turns each payload into samples to draw. start
 * registers this device's Wi-Fi address with the server's HTTP API on port 5455 and keeps that
 * registration alive with a timer. It then loops reading datagrams on local port 5454, passes each
 * payload to AudioStreamLibrary and posts the float array sticky on EventBus. stop unregisters and
 * then closes the socket, which ends the blocked receive loop.
 */
package com.bravivo.clovitekaudio.core;

import com.bravivo.clovitekaudio.api.AddRemoveResult;
import com.bravivo.clovitekaudio.api.ApiService;
import com.bravivo.clovitekaudio.utils.IOUtils;
import com.bravivo.clovitekaudio.utils.LogManager;
import com.bravivo.clovitekaudio.utils.NetworkUtils;

import io.reactivex.Single;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

import us.diffco.audiostreamlibrary.AudioStreamLibrary;

public class AudioStreamClient implements Runnable {

    private static final String TAG = AudioStreamClient.class.getSimpleName();

    /**
     * Both are two minutes in milliseconds: the first re-registration runs two minutes after
     * start, then one runs every two minutes.
     */
    private static final int UPDATE_INTERVAL = 2 * 60 * 1000;
    private static final int DELAY = 2 * 60 * 1000;

    private boolean mIsRunning;
    private String mServerUrl;
    private TimerTask mTimerTask;

    private DatagramSocket mDatagramSocket;

    private Timer mTimer;

    public AudioStreamClient(String serverUrl, File outputFile) {
        this.mServerUrl = serverUrl;
    }

    @Override
    public void run() {
        start();
    }

    public void start() {

        try {
            // Bound before registering, so the port is already listening when sending begins; a
            // bind failure goes to the catch and the server is never contacted.
            // SO_REUSEADDR: a quick restart binds while the stopped client's socket, closed under
            // its blocked receive, may still hold the port.
            mDatagramSocket = new DatagramSocket(null);
            mDatagramSocket.setReuseAddress(true);
            mDatagramSocket.bind(new InetSocketAddress(5454));

            AudioStreamLibrary library = new AudioStreamLibrary();

            // Scratch buffer the payload is copied into
            byte[] buf = new byte[1024];

            Single<AddRemoveResult> added = ApiService
                    .getInstance("http://" + mServerUrl + ":5455")
                    .getApi().add("http://" + mServerUrl + ":5455/add", System.currentTimeMillis() + "", NetworkUtils.wifiIpAddress());

            // Blocks this worker thread until the add call returns; a failed call throws and is
            // caught below, which ends start.
            AddRemoveResult result = added.blockingGet();

            // The timer starts before the result is checked, so it runs even when registration was
            // refused; stop cancels it.
            startUpdatePublishTask();

            if (result.isSuccess()) {
                mIsRunning = true;

                byte[] buffer = new byte[1024];
                // One packet and buffer are reused for every receive; setLength below restores the
                // full 1024 bytes, because receive shrinks the length to the last datagram's size.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

                while (mIsRunning) {
                    mDatagramSocket.receive(packet);
                    // Splits off the 12-byte header, e.g. a 332-byte datagram gives a 320-byte
                    // payload.
                    RTPPacket rtpPacket = new RTPPacket(packet.getData(), packet.getLength());
                    rtpPacket.getsequencenumber();
                    rtpPacket.getpayload(buf);

                    byte[] payload = new byte[rtpPacket.getpayload_length()];

                    rtpPacket.getpayload(payload);
                    float[] dataToDraw = library.processBuffer(payload, rtpPacket.getpayload_length());
                    packet.setLength(buffer.length);

                    // show sound
                    EventBus.getDefault().postSticky(dataToDraw);
                }
            }
        } catch (Exception e) {
            // Also reached when stop closes the socket: the blocked receive throws, which ends the
            // loop when no further packet arrives.
            e.printStackTrace();
        }
    }


    /**
     * Clears the loop flag and cancels the timer, then sends remove on the io scheduler; whichever
     * hook runs closes the socket before singleObserver gets the result.
     */
    public void stop(DisposableSingleObserver<AddRemoveResult> singleObserver) {
        mIsRunning = false;
        stopUpdatePublishTask();

        Single<AddRemoveResult> removed = ApiService
                .getInstance("http://" + mServerUrl + ":5455")
                .getApi().remove("http://" + mServerUrl + ":5455/remove", NetworkUtils.wifiIpAddress());

        removed.subscribeOn(Schedulers.io())
                .doOnSuccess(addRemoveResult -> {
                    if (mDatagramSocket != null) {
                        IOUtils.closeStreamsSafety(mDatagramSocket);
                    }
                })
                .doOnError(throwable -> {
                    if (mDatagramSocket != null) {
                        IOUtils.closeStreamsSafety(mDatagramSocket);
                    }
                })
                .subscribe(singleObserver);
    }

    private synchronized void startUpdatePublishTask() {

        // Cancels any earlier timer, so repeated starts never leave two keep-alive tasks running.
        if (mTimer != null || mTimerTask != null) {
            stopUpdatePublishTask();
        }

        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                LogManager.print(TAG, "Update publish state");
                try {
                    Single<AddRemoveResult> added = ApiService
                            .getInstance("http://" + mServerUrl + ":5455")
                            .getApi().add("http://" + mServerUrl + ":5455/add", System.currentTimeMillis() + "", NetworkUtils.wifiIpAddress());

                    AddRemoveResult result = added.blockingGet();

                    // A refused re-registration is retried once at once; the second result is not
                    // checked, and the next attempt comes one interval later.
                    if (!result.isSuccess()) {
                        result = ApiService
                                .getInstance("http://" + mServerUrl + ":5455")
                                .getApi().add("http://" + mServerUrl + ":5455/add", System.currentTimeMillis() + "", NetworkUtils.wifiIpAddress()).blockingGet();
                    }
                } catch (Exception e) {
                    // A failed call is caught here, so the timer thread lives on and the next
                    // attempt comes one interval later.
                    e.printStackTrace();
                }
            }
        };

        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(mTimerTask, DELAY, UPDATE_INTERVAL);
    }

    /**
     * Cancelling the Timer ends its thread, and both fields are nulled so the next start builds
     * new ones.
     */
    private synchronized void stopUpdatePublishTask() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
    }
}
