/*
 * Callback that receives a stream's current volume and its maximum.
 */
package com.bravivo.clovitekaudio.presentation.main.volume_observer;

public interface OnAudioVolumeChangedListener {
    public void onAudioVolumeChanged(int currentVolume, int maxVolume);
}
