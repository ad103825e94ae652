/*
 * Keeps a content observer registered on the system settings provider, handing it the
 * AudioManager, a stream type and an OnAudioVolumeChangedListener. Call register to start watching
 * and unregister to stop; unregister does nothing when no observer is held.
 */
package com.bravivo.clovitekaudio.presentation.main.volume_observer;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

public class AudioVolumeObserver {
    private final Context mContext;
    private final AudioManager mAudioManager;
    private AudioVolumeContentObserver mAudioVolumeContentObserver;

    public AudioVolumeObserver(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * new Handler() binds to the calling thread's Looper, so register must run on a thread that
     * has one, and observer callbacks arrive there. Passing true also covers every URI under the
     * system settings root.
     */
    public void register(int type, OnAudioVolumeChangedListener listener) {
        Handler handler = new Handler();
        mAudioVolumeContentObserver = new AudioVolumeContentObserver(handler, mAudioManager, type, listener);
        mContext.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mAudioVolumeContentObserver);
    }

    /**
     * Nulling the field after unregistering makes a repeated call harmless.
     */
    public void unregister() {
        if (mAudioVolumeContentObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mAudioVolumeContentObserver);
            mAudioVolumeContentObserver = null;
        }
    }

}
