/*
 * Shared controller that runs one AudioStreamClient at a time, each on a new single-thread
 * executor. Starting while a client exists first stops it, and the stop callback launches the
 * replacement once the server's remove call completes or fails. It also tracks a playing flag and
 * the play duration.
 */
package com.bravivo.clovitekaudio.core;

import com.bravivo.clovitekaudio.api.AddRemoveResult;
import com.bravivo.clovitekaudio.utils.LogManager;

import io.reactivex.observers.DisposableSingleObserver;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioStreamClientExecutor {

    private static AudioStreamClientExecutor instance = new AudioStreamClientExecutor();
    private static final String TAG = AudioStreamClientExecutor.class.getSimpleName();
    private static File mLogFile;
    private boolean isPlaying;
    private String mHostAddress;
    private long mPlayDuration;
    private AudioStreamClient server;

    private AudioStreamClientExecutor() {
    }

    /**
     * Every call replaces the stored file, so the file given last goes to the next client created.
     */
    public static AudioStreamClientExecutor getInstance(File outputFile) {
        mLogFile = outputFile;
        return instance;
    }

    public synchronized boolean isPlaying(String hostAddress) {
        return isPlaying;
    }

    synchronized public long getPlayDuration() {
        return mPlayDuration;
    }

    /**
     * The host is kept in a field because the callback below runs later on another thread and
     * reads it then, so it starts the most recently requested host.
     */
    synchronized public void startServer(String hostAddress) {

        isPlaying = true;
        mHostAddress = hostAddress;

        if (server != null) {
            server.stop(new DisposableSingleObserver<AddRemoveResult>() {
                @Override
                public void onSuccess(AddRemoveResult addRemoveResult) {
                    startServerInternal(mHostAddress);
                }

                @Override
                public void onError(Throwable e) {
                    e.printStackTrace();
                    startServerInternal(mHostAddress);
                }
            });
        } else startServerInternal(hostAddress);
    }

    synchronized public void stopServer() {

        boolean wasPlaying = isPlaying;
        isPlaying = false;

        if (server != null) {
            final AudioStreamClient stopped = server;
            server.stop(new DisposableSingleObserver<AddRemoveResult>() {
                @Override
                public void onSuccess(AddRemoveResult addRemoveResult) {
                    LogManager.print(TAG, "onSuccess");
                    clearStopped(stopped);
                }

                @Override
                public void onError(Throwable e) {
                    LogManager.print(TAG, "onError");
                    clearStopped(stopped);
                    e.printStackTrace();
                }
            });
        }

        // While playing, the field holds the start time; here it becomes elapsed milliseconds,
        // e.g. a start at 1000 and a stop at 61000 give 60000. A stop while not playing gives 0.
        mPlayDuration = wasPlaying ? System.currentTimeMillis() - mPlayDuration : 0;
    }

    /**
     * server is cleared only when the remove call finishes, so a start before that still sees the
     * old client and stops it again. After a start since this stop, isPlaying and server belong to
     * that start and are kept.
     */
    private synchronized void clearStopped(AudioStreamClient stopped) {
        if (server == stopped && !isPlaying) {
            server = null;
        }
    }

    private synchronized void startServerInternal(String hostAddress) {
        mPlayDuration = System.currentTimeMillis();
        server = new AudioStreamClient(hostAddress, mLogFile);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(server);
        // Shut down at once: the client runs to its end, then the thread ends.
        executor.shutdown();
    }
}
