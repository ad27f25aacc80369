/*
 * Stand-in for LibVLC's MediaPlayer: playing sound is a device's work, so this one only keeps the
 * time, on Android's clock, and hands the listener LibVLC's events on the main thread while it
 * plays: PositionChanged (268) as the time moves, EndReached (265) once it reaches the length.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class MediaPlayer {
    private static final long TICK_MS = 250;

    public static class Event {
        public static final int EndReached = 265;
        public static final int PositionChanged = 268;

        public final int type;

        public Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Media media;
    private EventListener listener;
    private boolean playing;
    /** The time while paused; while playing, the time at startedAt. */
    private long time;
    private long startedAt;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (length() >= 0 && getTime() >= length()) {
                time = length();
                playing = false;
                send(Event.EndReached);
            } else {
                send(Event.PositionChanged);
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    public MediaPlayer(Media media) {
        setMedia(media);
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        stop();
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }

    public void play() {
        if (media == null || playing) {
            return;
        }
        if (length() >= 0 && time >= length()) {
            time = 0;
        }
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        handler.postDelayed(tick, TICK_MS);
    }

    public void pause() {
        if (playing) {
            time = getTime();
            playing = false;
            handler.removeCallbacks(tick);
        }
    }

    public void stop() {
        pause();
        time = 0;
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Seeks to a share (0 to 1) of the length. */
    public void setPosition(float position) {
        if (length() >= 0) {
            time = (long) (position * length());
            startedAt = SystemClock.uptimeMillis();
        }
    }

    public long getTime() {
        return playing ? time + SystemClock.uptimeMillis() - startedAt : time;
    }

    private long length() {
        return media == null ? -1 : media.getDuration();
    }

    private void send(int type) {
        if (listener != null) {
            listener.onEvent(new Event(type));
        }
    }
}
