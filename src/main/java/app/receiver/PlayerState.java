package app.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import com.mayank.srilaprabhupadavani.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import app.config.BaseActivity2;
import app.config.SongActivity;

/**
 * The player service: plays the queue's songs in its own Player, follows audio focus, the
 * noisy and shake actions of the settings, and shows the controls in a notification.
 */
public class PlayerState extends Service {
    public static SongActivity.Song currentSong;
    public static Player mediaPlayer;
    public static MediaPlayer chantPlayer;
    public static AudioManager audioManager;
    public static PlayerListener listener;
    // Each array is indexed by its setting: noisyAction, shakeAction, audioFocusMode.
    public static String[] noisyActionNames = {"Pause", "Keep Playing"};
    public static String[] shakeActionNames = {"Do Nothing", "Play Next", "Play / Pause"};
    public static String[] audioFocusNames = {"Pause and Resume", "Pause", "Keep Playing"};
    public static int[] audioFocusIcons = {android.R.drawable.ic_media_play, android.R.drawable.ic_media_pause,
            android.R.drawable.ic_lock_silent_mode_off};

    public ArrayList<Integer> queue = new ArrayList<>();
    /** Position of the current song in the queue, -1 when it is not in the queue. */
    public int queueIndex = -1;
    public boolean shuffle = false;
    /** 0 repeats the song, 1 the queue, 2 stops after the last song. */
    public int repeatMode = 1;
    /** Prepares the next song without starting it. */
    public boolean deferPlay = false;
    public boolean streaming = false;
    /** Shortest time in ms between two shakes that count. */
    public int shakeDelay = 500;

    private SongActivity.Song loadedSong;
    private ArrayList<Integer> shuffled = new ArrayList<>();
    private long lastShake;
    private NotificationManager notificationManager;
    private SensorManager sensorManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final IBinder binder = new LocalBinder();

    public interface PlayerListener {
        void refreshPlaybackUi();

        void togglePlayback();

        void playNext();

        void playPrevious();

        void toggleFavourite(int index);

        void shareSong(int index, boolean fav);

        void updateProgress(long progress);

        void enqueueSongs(ArrayList<Integer> songIds);

        void adjustVolume(boolean increase);

        void onNetworkUnavailable();

        void toggleChant();

        ArrayList<Integer> getCurrentIndices();

        void stopPlayback();
    }

    public class LocalBinder extends Binder {
        public PlayerState getService() {
            return PlayerState.this;
        }
    }

    /**
     * The song player. It pauses on a loss of audio focus unless the mode keeps playing, and mode 0
     * resumes it when the focus comes back.
     */
    public static class Player extends MediaPlayer implements AudioManager.OnAudioFocusChangeListener {
        /** Where the next start begins, in ms. */
        public int startPosition;
        public boolean prepared;
        public boolean pausedByFocus;

        @Override
        public void onAudioFocusChange(int focusChange) {
            int mode = BaseActivity2.settings.audioFocusMode;
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if (!pausedByFocus || mode != 0) return;
                start();
                pausedByFocus = false;
            } else if (mode != 2 && isPlaying()) {
                pause();
                pausedByFocus = true;
            } else return;
            listener.refreshPlaybackUi();
        }
    }

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                listener.updateProgress(mediaPlayer.getCurrentPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BaseActivity2.settings.noisyAction == 0 && isPlaying()) {
                mediaPlayer.pause();
                listener.refreshPlaybackUi();
            }
        }
    };

    private final SensorEventListener shakeListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float x = event.values[0], y = event.values[1], z = event.values[2];
            long now = SystemClock.uptimeMillis();
            // A shake is an acceleration above 2.5 g.
            if (Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH < 2.5 || now - lastShake < shakeDelay
                    || listener == null) return;
            lastShake = now;
            if (BaseActivity2.settings.shakeAction == 1) listener.playNext();
            else if (BaseActivity2.settings.shakeAction == 2) listener.togglePlayback();
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null)
            sensorManager.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(noisyReceiver);
        sensorManager.unregisterListener(shakeListener);
        handler.removeCallbacks(progressTask);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The actions of the notification's controls. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (action != null && listener != null) {
            switch (action) {
                case "previous":
                    listener.playPrevious();
                    break;
                case "play_pause":
                    listener.togglePlayback();
                    break;
                case "next":
                    listener.playNext();
                    break;
                case "favourite":
                    listener.toggleFavourite(-1);
                    break;
                case "share":
                    listener.shareSong(-1, false);
                    break;
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Loads the current song into the player (made on the first call): its offline file when it
     * has one, else its stream. Without a current song the player is only made.
     */
    public void preparePlayer() {
        if (mediaPlayer == null) mediaPlayer = new Player();
        else mediaPlayer.reset();
        mediaPlayer.prepared = false;
        mediaPlayer.pausedByFocus = false;
        mediaPlayer.setOnPreparedListener(mp -> {
            mediaPlayer.prepared = true;
            if (!deferPlay) play();
            deferPlay = false;
            listener.refreshPlaybackUi();
        });
        mediaPlayer.setOnCompletionListener(mp -> onCompletion());
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            mediaPlayer.prepared = false;
            loadedSong = null;
            NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (streaming && (network == null || !network.isConnected())) listener.onNetworkUnavailable();
            return true;
        });
        loadedSong = currentSong;
        if (currentSong == null) return;
        float volume = (float) (1 - Math.log(Math.max(100 - SongActivity.volumes.get(currentSong.index), 1)) / Math.log(100));
        mediaPlayer.setVolume(volume, volume);
        File file = new File(getFilesDir(), "bsrm_" + currentSong.sourceCode + ".mp3");
        streaming = !file.exists();
        try {
            mediaPlayer.setDataSource(streaming ? currentSong.buildUrl() : file.getPath());
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Plays the current song, or the queue's song at queueIndex when there is none. For the song
     * already loaded it pauses or resumes, or starts again from startPosition when that is set.
     */
    public void startPlayback() {
        if (currentSong == null) {
            // The queue is empty when the songs so far were played one by one: the listed songs
            // become the queue then.
            if (queue.isEmpty()) queue.addAll(listener.getCurrentIndices());
            if (queue.isEmpty()) return;
            if (queueIndex < 0 || queueIndex >= queue.size()) queueIndex = 0;
            currentSong = SongActivity.songs.get(queue.get(queueIndex));
            preparePlayer();
            return;
        }
        // A queue changed since the last shuffle is shuffled again when a new song is chosen.
        if (currentSong != loadedSong && shuffle && !queue.equals(shuffled)) reshuffle();
        else queueIndex = queue.indexOf(currentSong.index);
        if (mediaPlayer == null || currentSong != loadedSong) {
            preparePlayer();
            return;
        }
        // Still preparing: it starts when prepared.
        if (!mediaPlayer.prepared) return;
        if (mediaPlayer.isPlaying() && mediaPlayer.startPosition == 0) mediaPlayer.pause();
        else if (!deferPlay) play();
        deferPlay = false;
        listener.refreshPlaybackUi();
    }

    private void play() {
        audioManager.requestAudioFocus(mediaPlayer, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (mediaPlayer.startPosition > 0) mediaPlayer.seekTo(mediaPlayer.startPosition);
        mediaPlayer.startPosition = 0;
        mediaPlayer.start();
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
    }

    /** Goes on after a song by the repeat mode; a shuffled queue gets a new order each round. */
    private void onCompletion() {
        boolean last = queueIndex >= queue.size() - 1;
        if (repeatMode == 0) {
            mediaPlayer.seekTo(0);
            play();
        } else if (repeatMode == 2 && last) {
            listener.refreshPlaybackUi();
        } else {
            if (shuffle && last) reshuffle();
            listener.playNext();
        }
    }

    /**
     * With shuffle on, the queue becomes a shuffled copy that
     * starts with the current song. Either way queueIndex finds the current song again.
     */
    public void reshuffle() {
        if (shuffle) {
            Collections.shuffle(queue = new ArrayList<>(queue));
            if (currentSong != null && queue.remove(Integer.valueOf(currentSong.index)))
                queue.add(0, currentSong.index);
            shuffled = new ArrayList<>(queue);
        }
        queueIndex = currentSong == null ? -1 : queue.indexOf(currentSong.index);
    }

    /** Redraws the notification, e.g. after the favourites changed. */
    public void refresh() {
        updateNotification();
    }

    /** Stops and empties the player and removes its notification. */
    public void reset() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.prepared = false;
        }
        loadedSong = null;
        handler.removeCallbacks(progressTask);
        stopForeground(true);
        notificationManager.cancel(1);
    }

    /** True once an activity listens to the player. */
    public boolean isReady() {
        return listener != null;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Shows the current song with previous, play / pause, next, favourite and share controls. The
     * service stays in the foreground while the song plays.
     */
    public void updateNotification() {
        if (currentSong == null || mediaPlayer == null) return;
        boolean playing = mediaPlayer.isPlaying();
        Intent open = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(getPackageName());
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.sp)
                .setContentTitle(currentSong.fileName)
                .setContentText(SongActivity.folders.get(currentSong.folderIndex).title)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
                .addAction(android.R.drawable.ic_media_previous, "Previous", control("previous"))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pause" : "Play", control("play_pause"))
                .addAction(android.R.drawable.ic_media_next, "Next", control("next"))
                .addAction(R.drawable.fav, "Favourite", control("favourite"))
                .addAction(android.R.drawable.ic_menu_share, "Share", control("share"));
        builder.setVisibility(Notification.VISIBILITY_PUBLIC).setStyle(new Notification.MediaStyle().setShowActionsInCompactView(0, 1, 2));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("player", "Player Controls", NotificationManager.IMPORTANCE_LOW));
            builder.setChannelId("player");
        }
        if (playing) startForeground(1, builder.build());
        else {
            stopForeground(false);
            notificationManager.notify(1, builder.build());
        }
    }

    private PendingIntent control(String action) {
        return PendingIntent.getService(this, 0, new Intent(this, PlayerState.class).setAction(action), PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
