/*
 * Player screen with a play/pause button that drives MediaService, a seek bar bound to the music
 * stream volume, and a circular spectrum visualizer. Play state comes from the MediaService
 * singleton when it exists, from sticky EventBus events (a Boolean for play state, BannerEvent for
 * a stop, float[] for FFT frames) and from local flags. Each of these paths updates the button
 * image. Playback starts only after RECORD_AUDIO is granted, or on API levels below 23. In demo
 * mode the host's banner shows while stopped and hides while playing; EventBus and the volume
 * observer are registered in onResume and released in onPause.
 */
package com.bravivo.clovitekaudio.presentation.main;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bravivo.clovitekaudio.AppSettingsController;
import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.TheApplication;
import com.bravivo.clovitekaudio.presentation.main.volume_observer.AudioVolumeObserver;
import com.bravivo.clovitekaudio.presentation.main.volume_observer.OnAudioVolumeChangedListener;
import com.bravivo.clovitekaudio.service.BannerEvent;
import com.bravivo.clovitekaudio.service.MediaService;
import com.bravivo.clovitekaudio.utils.LogManager;
import com.bravivo.clovitekaudio.utils.Utils;
import com.bravivo.clovitekaudio.view.VisualizerView;
import com.bravivo.clovitekaudio.view.visualizer.CircleRenderer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PlayFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PlayFragment extends Fragment implements OnAudioVolumeChangedListener {
    /**
     * Used both as the log tag and as the fragment tag that MainActivity replaces into its
     * container.
     */
    public static final String TAG = PlayFragment.class.getSimpleName();
    /**
     * Compared against in onRequestPermissionsResult to recognise the RECORD_AUDIO request.
     */
    private static final int PERMISSION_REQUEST = 100;

    /**
     * Source of the device name and number shown on screen, and of the demo-mode flag that
     * controls the banner and visualizer linking.
     */
    private AppSettingsController mAppSettingsController;

    private OnFragmentInteractionListener mListener;
    private ImageView mPlayerImage;
    private SeekBar mVolumeIndicator;
    private VisualizerView mSpectreVisualizer;

    private AudioManager mAudioManager;
    private AudioVolumeObserver mAudioVolumeObserver;

    /**
     * Caches a known grant, so later play taps skip the permission check.
     */
    private boolean mIsAllowed = false;
    /**
     * Local mirror of the play state, refreshed from the service singleton before decisions and
     * overwritten by Boolean events.
     */
    private boolean mIsPlaying = false;
    /**
     * true while the visualizer is unlinked, so setVisualizer acts once per release instead of on
     * every call.
     */
    private boolean mIsReleased = true;

    public PlayFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment PlayFragment.
     */
    public static PlayFragment newInstance() {
        return new PlayFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate follows attachment, so getActivity is non-null here.
        mAppSettingsController = new AppSettingsController(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_play, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        // Connect view with variable
        mVolumeIndicator = view.findViewById(R.id.seek_volume);
        TextView deviceName = view.findViewById(R.id.txt_device_name);
        TextView deviceNumber = view.findViewById(R.id.txt_device_number);
        mPlayerImage = view.findViewById(R.id.image);
        mSpectreVisualizer = view.findViewById(R.id.spectreViz);

        Paint paint = new Paint();
        paint.setStrokeWidth(3f);
        paint.setAntiAlias(true);
        // Opaque pink stroke for the circle renderer.
        paint.setColor(Color.argb(255, 222, 92, 143));
        CircleRenderer renderer = new CircleRenderer(paint, true);
        renderer.setDemoMode(mAppSettingsController.isDemoMode());
        mSpectreVisualizer.addRenderer(renderer);

        // Setup Volume
        if (getActivity() != null) {
            mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            if (mAudioManager != null) {
                // The range is taken from STREAM_MUSIC, so the bar moves in the device's own
                // steps; with a maximum of 15, each step is one volume level.
                mVolumeIndicator.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                mVolumeIndicator.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            }
        }
        mVolumeIndicator.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also fires for programmatic setProgress calls from onAudioVolumeChanged, which
                // re-applies the current volume; flag 0 shows no system volume UI.
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        //Set play button OnClickListener
        mPlayerImage.setOnClickListener(v -> handlePlayerState());
        view.findViewById(R.id.btn_buy).setOnClickListener(v -> openLink());

        deviceName.setText(mAppSettingsController.getDeviceName());
        deviceNumber.setText(String.valueOf(mAppSettingsController.getDeviceNumber()));

        // Called last, because it needs mPlayerImage bound to set the button image.
        init();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement the listener, otherwise attaching fails at once with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Releases the visualizer here too, not only in onPause.
        releaseVisualizer();
    }

    @Override
    public void onResume() {
        super.onResume();
        // EventBus rejects registering the same subscriber twice, hence the check. Registering
        // delivers any pending sticky events immediately on the main thread.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        if (getActivity() == null) {
            return;
        }
        if (mAudioVolumeObserver == null) {
            mAudioVolumeObserver = new AudioVolumeObserver(getActivity());
        }
        // The observer is created once and reused, then re-registered on each resume and
        // unregistered on each pause.
        mAudioVolumeObserver.register(AudioManager.STREAM_MUSIC, this);
        // Does nothing unless playing and currently released.
        setVisualizer();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (mAudioVolumeObserver != null) {
            mAudioVolumeObserver.unregister();
        }
        releaseVisualizer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST) {
            // An empty result array, as from a cancelled dialog, counts as a denial; a grant
            // starts playback right away.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                mIsAllowed = true;
                startStreamPlay();
            } else {
                mIsAllowed = false;
            }
        }
    }

    @Override
    public void onAudioVolumeChanged(int currentVolume, int maxVolume) {
        LogManager.print(TAG, "onAudioVolumeChanged -> " + currentVolume);
        if (mVolumeIndicator != null) {
            // Keeps the seek bar in step with volume changes made elsewhere, such as the hardware
            // keys.
            mVolumeIndicator.setProgress(currentVolume);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(BannerEvent event) {
        LogManager.print(TAG, "Banner event");
        // The sticky event is removed so the next registration in onResume does not deliver it
        // again.
        EventBus.getDefault().removeStickyEvent(BannerEvent.class);

        // A banner event means playback stopped, so the button resets, demo mode shows the banner
        // and the visualizer is released.
        mIsPlaying = false;
        updateBtnState();
        if (mAppSettingsController.isDemoMode()) {
            showBanner();
        }
        releaseVisualizer();
    }

    @SuppressWarnings("unused")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Boolean isPlaying) {
        LogManager.print(TAG, "Player event -> " + isPlaying);
        // The sticky event is keyed by the Boolean class, so any sticky Boolean posted in the app
        // lands here, and it is removed after handling.
        EventBus.getDefault().removeStickyEvent(Boolean.class);
        mIsPlaying = isPlaying;
        if (mAppSettingsController.isDemoMode()) {
            if (mIsPlaying) {
                hideBanner();
            } else {
                showBanner();
            }
        }
        if (mIsPlaying) {
            setVisualizer();
        } else {
            releaseVisualizer();
        }
        updateBtnState();
    }

    @SuppressWarnings("unused")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(float[] data) {
        LogManager.print(TAG, "visualizer data");
        // This sticky event is not removed, so the last FFT frame is delivered again each time the
        // fragment registers.
        mSpectreVisualizer.updateVisualizerFFT(data);
    }

    private void init() {
        // sync the playing state with a running player service
        if (MediaService.getInstance() != null) {
            // Without a running service the default false is kept, so the button shows play.
            mIsPlaying = MediaService.getInstance().isPlaying();
        }
        mPlayerImage.setImageResource(mIsPlaying ? R.drawable.btn_pause : R.drawable.btn);
        // check RECORD_AUDIO permission
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            mIsAllowed = true;
            if (mIsPlaying) {
                setVisualizer();
            }
        } else if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            mIsAllowed = true;
            if (mIsPlaying) {
                setVisualizer();
            }
        }
    }

    private void handlePlayerState() {
        // Refreshed first because the local flag can be stale; for example, if the service stopped
        // on its own, this tap starts playback instead of stopping it.
        if (MediaService.getInstance() != null) {
            mIsPlaying = MediaService.getInstance().isPlaying();
        }

        if (!mIsPlaying) {
            hideBanner();
            if (mIsAllowed) {
                startStreamPlay();
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mIsAllowed = true;
                startStreamPlay();
            } else if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                mIsAllowed = true;
                startStreamPlay();
            } else {
                // The outcome arrives in onRequestPermissionsResult; the banner has already been
                // hidden at this point.
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST);
            }
        } else {
            // In demo mode the banner is shown before playback stops.
            if (mAppSettingsController.isDemoMode()) {
                showBanner();
            }
            stopStreamPlay();
        }
    }

    private void updateBtnState() {
        mPlayerImage.setImageResource(mIsPlaying ? R.drawable.btn_pause : R.drawable.btn);
    }

    private void showBanner() {
        if (mListener != null) {
            mListener.onPlayFragmentInteraction(true);
        }
    }

    private void hideBanner() {
        if (mListener != null) {
            mListener.onPlayFragmentInteraction(false);
        }
    }

    private void openLink() {
        TheApplication.getInstance().getAnalyticsWrapper().sendPurchaseOpenRequest("streaming");
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.audio-maker.example/products/wifi-receiver"));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag and button are set before the service is told, so the UI changes even if no service
     * call is made.
     */
    private void stopStreamPlay() {
        mIsPlaying = false;
        mPlayerImage.setImageResource(R.drawable.btn);
        // With a live service instance it is called directly; otherwise the service is started
        // with a pause action, as a foreground service start on API 26 and above.
        if (MediaService.getInstance() != null) {
            MediaService.getInstance().stopPlay();
        } else if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), MediaService.class);
            intent.setAction(MediaService.ACTION_PAUSE);
            if (Utils.isAndroidApi26()) {
                ContextCompat.startForegroundService(getActivity(), intent);
            } else {
                getActivity().startService(intent);
            }
        }
    }

    /**
     * Mirror of stopStreamPlay with the play action; it also marks permission as allowed, because
     * every caller reaches it only after a grant.
     */
    private void startStreamPlay() {
        mIsAllowed = true;
        mIsPlaying = true;
        mPlayerImage.setImageResource(R.drawable.btn_pause);
        if (MediaService.getInstance() != null) {
            MediaService.getInstance().startPlay();
        } else if (getActivity() != null) {
            LogManager.print(TAG, "start service");
            Intent intent = new Intent(getActivity(), MediaService.class);
            intent.setAction(MediaService.ACTION_PLAY);
            if (Utils.isAndroidApi26()) {
                ContextCompat.startForegroundService(getActivity(), intent);
            } else {
                getActivity().startService(intent);
            }
        }
    }

    /**
     * Links to the service's audio session only in demo mode. Otherwise it just makes the view
     * visible and relies on float[] events for frames.
     */
    private void setVisualizer() {
        if (mIsReleased) {
            if (!mIsPlaying) return;
            mSpectreVisualizer.setVisibility(View.VISIBLE);
            if (mAppSettingsController.isDemoMode()) {
                mSpectreVisualizer.link(MediaService.mSessionId);
            }
            mIsReleased = false;
        }
    }

    /**
     * Runs unconditionally and sets the released flag, so the next setVisualizer call links again.
     */
    private void releaseVisualizer() {
        mSpectreVisualizer.setVisibility(View.INVISIBLE);
        mSpectreVisualizer.release();
        mIsReleased = true;
    }

    /**
     * Implemented by the host activity to show or hide its banner.
     */
    public interface OnFragmentInteractionListener {
        void onPlayFragmentInteraction(boolean isBannerVisible);
    }
}
