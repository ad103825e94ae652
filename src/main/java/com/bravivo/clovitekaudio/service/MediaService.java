/*
 * Runs playback as a started service in one of two modes chosen by the settings controller: in
 * demo mode a local MediaPlayer plays one of two bundled tracks, otherwise an audio stream
 * executor is started or stopped for the device IP stored in settings. Intents carrying the
 * ACTION_* strings reach onStartCommand and are forwarded through a MediaController to the
 * MediaSession callback, which calls play(), stop() or stops the service. Each play or stop posts
 * a sticky Boolean on the EventBus and rebuilds the media notification, which also keeps the
 * service in the foreground. The static instance and session id are shared with other code and
 * cleared on teardown.
 */
package com.bravivo.clovitekaudio.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Rating;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;

import com.bravivo.clovitekaudio.AppSettingsController;
import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.TheApplication;
import com.bravivo.clovitekaudio.core.AudioStreamClientExecutor;
import com.bravivo.clovitekaudio.utils.FileUtils;
import com.bravivo.clovitekaudio.utils.LogManager;
import com.bravivo.clovitekaudio.utils.Utils;

import java.util.Random;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts as its own prepared, completion and audio focus listener; the player and the focus request
 * both register this instance.
 */
public class MediaService extends Service
        implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        AudioManager.OnAudioFocusChangeListener {

    // Constants
    private static final String TAG = MediaService.class.getSimpleName();

    /**
     * Intent actions understood by handleIntent; notification buttons send them back to this
     * service, and matching ignores case.
     */
    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_STOP = "action_stop";
    public static final String ACTION_NEXT = "action_next";
    public static final String ACTION_PREVIOUS = "action_previous";

    // Static variables
    private static MediaService mInstance;
    /**
     * Audio session id of the current local player; replaced whenever changeTrack creates a new
     * player and reset to 0 on teardown.
     */
    public static int mSessionId;

    // Components
    private MediaPlayer mMediaPlayer;
    private AppSettingsController mAppSettingsController;
    private AudioStreamClientExecutor mAudioStreamClientExecutor;
    private MediaSession mSession;
    private MediaController mController;
    /**
     * Square icon bitmap drawn once in onCreate and shown as the notification's large icon.
     */
    private Bitmap mAlbumArt;

    @Override
    public void onCreate() {
        super.onCreate();
        LogManager.print(TAG, "onCreate");

        // Published first so getInstance returns this service as soon as it exists; cleared again
        // in onDestroy and onTaskRemoved.
        mInstance = this;

        // Init media player
        int currentTrackId = TheApplication.getInstance().getTrackId();
        // -1 means no track has been stored yet, so a number from 1 to 10 is drawn instead.
        if (currentTrackId == -1) {
            currentTrackId = randomTrack();
        }
        // A stored track (its resource id) is kept. Otherwise even numbers pick "amazing" and odd
        // ones pick "fox".
        int track = (currentTrackId == R.raw.amazing || currentTrackId == R.raw.fox) ? currentTrackId
                : (currentTrackId % 2 == 0) ? R.raw.amazing : R.raw.fox;
        // Storing the chosen id lets changeTrack alternate from it; for example a random draw of 7
        // is odd, so fox is stored and the next change picks amazing.
        TheApplication.getInstance().storeCurrentTrackId(track);

        // MediaPlayer.create returns an already prepared player, so play() can call start()
        // without a separate prepare step.
        mMediaPlayer = MediaPlayer.create(this, track);
        // The partial wake lock keeps the CPU running during playback while the screen is off.
        mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mSessionId = mMediaPlayer.getAudioSessionId();

        mAppSettingsController = new AppSettingsController(getApplicationContext());
        mAudioStreamClientExecutor = AudioStreamClientExecutor.getInstance(FileUtils.createLogFile());

        // 102 dp in both dimensions, converted to pixels, with the launcher icon scaled to fill
        // the whole bitmap.
        mAlbumArt = Bitmap.createBitmap(Utils.dpToPx(102), Utils.dpToPx(102), Bitmap.Config.ARGB_8888);
        Drawable d = getResources().getDrawable(R.mipmap.ic_launcher);
        d.setBounds(0, 0, mAlbumArt.getWidth(), mAlbumArt.getHeight());
        Canvas c = new Canvas(mAlbumArt);
        d.draw(c);

        // Init media session
        initMediaSession();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        LogManager.print(TAG, "onDestroy");

        // Release player
        stop();
        // stop() above rebuilds and posts a notification, so releasing the player and calling
        // removeNotification must follow it; removing first would leave that new notification
        // showing.
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }

        // Static state is reset so code reading mSessionId or getInstance after teardown sees no
        // live player.
        mSessionId = 0;
        mMediaPlayer = null;
        if (mSession != null) {
            mSession.release();
            mSession = null;
        }
        removeNotification();

        mInstance = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogManager.print(TAG, "onStartCommand");
        handleIntent(intent);
        // START_STICKY asks the system to recreate the service after it is killed, in which case
        // the intent may be null; handleIntent returns early for that.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        LogManager.print(TAG, "onTaskRemoved");

        // Unregister from event bus
        if (EventBus.getDefault().isRegistered(this)) {
            // Teardown here mirrors onDestroy, plus leaving the EventBus if this instance had been
            // registered.
            EventBus.getDefault().unregister(this);
        }

        // Release player
        stop();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
        }

        mSessionId = 0;
        mMediaPlayer = null;
        if (mSession != null) {
            mSession.release();
            mSession = null;
        }

        removeNotification();

        mInstance = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        LogManager.print(TAG, "onPrepared");
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        LogManager.print(TAG, "onCompletion");

        // Only demo playback uses the local player, so completion is acted on only in demo mode.
        if (mAppSettingsController.isDemoMode()) {
            if (mMediaPlayer != null) {
                changeTrack();
                // changeTrack leaves the new player unstarted with a Play notification; the sticky
                // BannerEvent lets subscribers, even ones registering later, learn that the track
                // changed.
                EventBus.getDefault().postSticky(new BannerEvent());
            }
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        LogManager.print(TAG, "onAudioFocusChange -> " + focusChange);

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // resume playback
                if (mMediaPlayer != null) {
                    if (!mMediaPlayer.isPlaying()) {
                        mMediaPlayer.start();
                    }
                    // Full volume is restored here because a ducking loss earlier lowers it to
                    // 0.3.
                    mMediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time. Stop playback
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop playback. We don't release the media player.
                if (mMediaPlayer != null) {
                    mMediaPlayer.pause();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing at an attenuated level
                if (mMediaPlayer != null) {
                    mMediaPlayer.setVolume(0.3f, 0.3f);
                }
                break;
        }
    }

    /**
     * Handle incoming intent
     *
     * @param intent intent whose action is passed to the transport controls
     */
    private void handleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        // An intent with no action, such as a plain start, dispatches nothing.
        if (intent.getAction() == null) {
            return;
        }

        LogManager.print(TAG,"Action -> " + intent.getAction());

        String action = intent.getAction();

        // Actions go through the session's transport controls rather than calling play or stop
        // directly, so they land in the MediaSession callback: play maps to play(), pause to
        // stop(), stop shuts the service down, and the skip actions only log.
        if (action.equalsIgnoreCase(ACTION_PLAY)) {
            mController.getTransportControls().play();
        } else if (action.equalsIgnoreCase(ACTION_PAUSE)) {
            mController.getTransportControls().pause();
        } else if (action.equalsIgnoreCase(ACTION_STOP)) {
            mController.getTransportControls().stop();
        } else if (action.equalsIgnoreCase(ACTION_NEXT)) {
            mController.getTransportControls().skipToNext();
        } else if (action.equalsIgnoreCase(ACTION_PREVIOUS)) {
            mController.getTransportControls().skipToPrevious();
        }
    }

    /**
     * Getting of only instance of this service for interacting with player if need
     */
    public static MediaService getInstance() {
        // Null before onCreate and after onDestroy or onTaskRemoved, so callers must check the
        // result.
        return mInstance;
    }

    /**
     * Check if player is running
     *
     * @return true if playback is running
     */
    public boolean isPlaying() {
        // Demo mode reports the local player's state; otherwise the executor is asked about the
        // device IP stored in settings.
        if (mAppSettingsController.isDemoMode()) {
            if (mMediaPlayer == null) {
                return false;
            }

            return mMediaPlayer.isPlaying();
        } else {
            if (mAudioStreamClientExecutor == null) {
                return false;
            }

            return mAudioStreamClientExecutor
                    .isPlaying(mAppSettingsController.getDeviceIp());
        }
    }

    /**
     * Start play
     */
    public void startPlay() {
        play();
    }

    /**
     * Stop play
     */
    public void stopPlay() {
        stop();
    }

    /**
     * Play next track
     */
    public void nextTrack() {
        changeTrack();
    }

    /**
     * Generate action
     *
     * @return notification action that sends the given action to this service
     */
    private Notification.Action generateAction(int icon, String title, String action) {
        Intent intent = new Intent(getApplicationContext(), MediaService.class);
        intent.setAction(action);
        // Only the action differs between the intents built here, and Intent equality includes the
        // action, so Play, Pause and Stop each get their own PendingIntent despite the shared
        // request code 1.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, 0);

        return new Notification.Action.Builder(icon, title, pendingIntent).build();
    }

    /**
     * Method builds notification for status bar
     */
    private void buildNotification(Notification.Action action, String actionType) {
        // The media style below needs a session token, so a session is created again if teardown
        // has already cleared it.
        if (mSession == null) {
            initMediaSession();
        }

        Notification.MediaStyle style = new Notification.MediaStyle();

        Notification.Builder builder = new Notification.Builder(MediaService.this)
                .setSmallIcon(R.drawable.ic_tv_icon_small)
                .setLargeIcon(mAlbumArt);

        String deviceName = mAppSettingsController.getDeviceName();
        // Falls back to a fixed default name when no device name is stored.
        String parsedDeviceName = TextUtils.isEmpty(deviceName) ? "CloviFi" : deviceName;

        Intent intent = new Intent(getApplicationContext(), MediaService.class);
        intent.setAction(ACTION_STOP);
        // Dismissing the notification sends ACTION_STOP, which reaches the session's onStop and
        // stops the service.
        PendingIntent deleteIntent = PendingIntent.getService(getApplicationContext(), 1, intent, 0);

        // Ongoing only while playing, when a Pause button is shown, so the user can swipe away the
        // paused notification but not the playing one.
        builder.setContentTitle(getString(R.string.app_name))
                .setContentText(parsedDeviceName)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setShowWhen(false)
                .setOngoing(actionType.equals(ACTION_PAUSE))
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setPriority(Notification.PRIORITY_MAX)
                .setDeleteIntent(deleteIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is the app name string, matching the channel created below on Android
            // O and later.
            builder.setChannelId(getString(R.string.app_name));
        }

        builder.addAction(action);

        // Index 0 is the single action added above, so the play or pause button stays visible in
        // the compact view.
        style.setShowActionsInCompactView(0)
                .setMediaSession(mSession.getSessionToken());

        builder.setStyle(style);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.app_name),
                    "Other", NotificationManager.IMPORTANCE_DEFAULT);
            // The channel is created only once; later calls find it by id and skip creation.
            if (manager != null && manager.getNotificationChannel(getString(R.string.app_name)) == null) {
                manager.createNotificationChannel(channel);
            }
        }

        Notification notification = builder.build();

        if (manager != null) {
            // Notify and startForeground share id 1, so each rebuild replaces the same entry
            // instead of adding another.
            manager.notify(1, notification);
        }

        // Every play, stop or track change therefore keeps the service in the foreground until
        // removeNotification calls stopForeground.
        startForeground(1, notification);
    }

    /**
     * Method removes notification from status bar
     */
    private void removeNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // cancelAll removes every notification this app has posted, not only id 1.
            manager.cancelAll();
        }
        // Passing true removes the foreground notification along with the foreground status.
        stopForeground(true);
    }

    /**
     * Method initializes media session for managing playback and etc
     */
    private void initMediaSession() {
        mSession = new MediaSession(getApplicationContext(), "bravivo player");
        mSession.setActive(true);
        // With these flags the session receives hardware media buttons and transport controls,
        // both ending in the callback set below.
        mSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);

        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            // This service is the listener, so focus changes from this request reach
            // onAudioFocusChange.
            am.requestAudioFocus(
                    this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
        // The controller wraps this session's token; handleIntent uses it so notification actions
        // travel through the same callback as media buttons.
        mController = new MediaController(getApplicationContext(), mSession.getSessionToken());

        mSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                super.onPlay();

                LogManager.print(TAG,"onPlay");

                // Starts playback in the current mode and switches the notification to a Pause
                // action.
                play();
            }

            @Override
            public void onPause() {
                super.onPause();

                LogManager.print(TAG,"onPause");

                // Pause is handled by stop(), which pauses the local player or stops the stream
                // server, then shows a Play action.
                stop();
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();

                LogManager.print(TAG,"onSkipToNext");
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();

                LogManager.print(TAG,"onSkipToPrevious");
            }

            @Override
            public void onFastForward() {
                super.onFastForward();

                LogManager.print(TAG,"onFastForward");
            }

            @Override
            public void onRewind() {
                super.onRewind();

                LogManager.print(TAG,"onRewind");
            }

            @Override
            public void onStop() {
                super.onStop();

                LogManager.print(TAG,"onStop");

                // Id 1 matches the notification posted by buildNotification; stopping the service
                // then leads to onDestroy, which tears down the player and session.
                NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) {
                    manager.cancel(1);
                }

                Intent intent = new Intent(getApplicationContext(), MediaService.class);
                stopService(intent);
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
            }

            @Override
            public void onSetRating(Rating rating) {
                super.onSetRating(rating);
            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
                LogManager.print(TAG, "onMediaButtonEvent");
                LogManager.print(TAG, mediaButtonIntent.getAction());
                return super.onMediaButtonEvent(mediaButtonIntent);
            }
        });

        mSession.setActive(true);
    }

    /**
     * Play audio file
     */
    private void play() {
        if (mAppSettingsController.isDemoMode()) {
            if (mMediaPlayer == null) {
                return;
            }

            mMediaPlayer.start();
            // The sticky Boolean true announces that playback started; EventBus keeps the last
            // sticky value per type, so later subscribers also receive the current state.
            EventBus.getDefault().postSticky(true);
        } else {
            String ip = mAppSettingsController.getDeviceIp();
            // The device IP is read from settings on each call, so a changed IP takes effect on
            // the next play.
            mAudioStreamClientExecutor.startServer(ip);
            EventBus.getDefault().postSticky(true);
        }

        // Reached in both modes, except when demo mode has no player, which returns before any
        // notification is built.
        Notification.Action action = generateAction(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE);
        buildNotification(action, ACTION_PAUSE);
    }

    /**
     * Pause audio file
     */
    private void stop() {
        if (mAppSettingsController.isDemoMode()) {
            if (mMediaPlayer == null) {
                return;
            }

            mMediaPlayer.pause();
            // false is the sticky counterpart of play()'s true and replaces it for later
            // subscribers.
            EventBus.getDefault().postSticky(false);
        } else {
            mAudioStreamClientExecutor.stopServer();

            // The play duration is read from the executor after its server is stopped and reported
            // to analytics; demo playback reports nothing.
            long listeningDuration = mAudioStreamClientExecutor.getPlayDuration();

            TheApplication.getInstance()
                    .getAnalyticsWrapper()
                    .sendListenDuration(listeningDuration);

            EventBus.getDefault().postSticky(false);
        }

        Notification.Action action = generateAction(android.R.drawable.ic_media_play, "Play", ACTION_PLAY);
        buildNotification(action, ACTION_PLAY);
    }

    /**
     * Method changes current track
     */
    private void changeTrack() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.setOnCompletionListener(null);
            }
            // The old player is released before a new one is created, so only one player holds
            // audio resources at a time.
            mMediaPlayer.setOnPreparedListener(null);
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }

        mMediaPlayer = null;

        int currentTrackId = TheApplication.getInstance().getTrackId();

        int newTrack;
        // Alternates between the two tracks: amazing becomes fox, and fox or no stored id becomes
        // amazing; for example, if onCreate stored fox, the next change picks amazing.
        if (currentTrackId == -1){
            newTrack = R.raw.amazing;
        } else if (currentTrackId == R.raw.amazing){
            newTrack = R.raw.fox;
        } else {
            newTrack = R.raw.amazing;
        }

        // Stored before the player is built so the next onCreate or change starts from this track.
        TheApplication.getInstance().storeCurrentTrackId(newTrack);

        mMediaPlayer = MediaPlayer.create(this, newTrack);
        mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mSessionId = mMediaPlayer.getAudioSessionId();

        // The new player is prepared but not started, so the notification offers Play and a demo
        // completion does not resume playback by itself.
        Notification.Action action = generateAction(android.R.drawable.ic_media_play, "Play", ACTION_PLAY);
        buildNotification(action, ACTION_PLAY);
    }

    /**
     * Method gets random track number
     *
     * @return random number from 1 to 10
     */
    private int randomTrack() {
        Random random = new Random();
        // nextInt(10) yields 0 to 9, so adding 1 gives 1 to 10.
        return random.nextInt(10) + 1;
    }

    /**
     * Get property of system
     *
     * @param propName name of the system property
     *
     * @return property value or null if it can't be read
     */
    public static String getSystemProperty(String propName) {
        try {
            // SystemProperties is not part of the public SDK, so it is reached by reflection; any
            // lookup or invocation failure is caught and returned as null.
            return (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class)
                    .invoke(null, propName);
        } catch (Exception e) {
            return null;
        }
    }
}
