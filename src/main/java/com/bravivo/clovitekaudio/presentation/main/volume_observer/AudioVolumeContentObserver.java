/*
 * Turns the change notifications it receives into volume callbacks for one audio stream, dropping
 * those that leave the volume the same. The Handler passed in decides which thread onChange runs
 * on.
 */
package com.bravivo.clovitekaudio.presentation.main.volume_observer;

import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;

/**
 * Told of every system settings change; reports the stream's volume when it differs from the last
 * one seen.
 */
public class AudioVolumeContentObserver extends ContentObserver {
    private final AudioManager mAudioManager;
    private final int mAudioStreamType;
    private final OnAudioVolumeChangedListener mListener;
    private int mLastVolume;

    public AudioVolumeContentObserver(Handler handler, AudioManager audioManager, int audioStreamType,
                                      OnAudioVolumeChangedListener listener) {
        super(handler);
        mAudioManager = audioManager;
        mAudioStreamType = audioStreamType;
        mListener = listener;
        // Read at construction, so a first notification that does not touch this stream reports
        // nothing.
        mLastVolume = audioManager.getStreamVolume(audioStreamType);
    }

    @Override
    public void onChange(boolean selfChange) {
        int currentVolume = mAudioManager.getStreamVolume(mAudioStreamType);
        if (currentVolume != mLastVolume) {
            mLastVolume = currentVolume;
            // For example, a change from 6 to 7 on a stream whose maximum is 15 calls
            // onAudioVolumeChanged(7, 15).
            mListener.onAudioVolumeChanged(currentVolume, mAudioManager.getStreamMaxVolume(mAudioStreamType));
        }
    }
}
