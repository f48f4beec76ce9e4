/*
 * Extends MediaPlayer to report playback progress, scaled to 0..200, and completion to a single
 * listener. Each start() launches a daemon thread that posts a message every 100 ms to a Handler.
 * The Handler reads position and duration, scales them, and calls onPositionChanged only when the
 * scaled value changes. Completion, stop(), reset() and release() set the shared stopSendPosition
 * flag, which ends the polling loop. The last three also drop the listener, so it must be set
 * again before another playback is reported.
 */
package com.dalranix.core.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;

public class RyanMediaPlayer extends MediaPlayer {
    /**
     * upper bound of the reported position
     */
    private final static int maxPosition = 200;

    /**
     * Message code that ties the poller's messages to the Handler's check.
     */
    private static int WHAT_FROM_SEND_POSITION = 222;

    private RyanMediaPlayerListener listener;

    /**
     * Last scaled value sent; it suppresses repeated reports.
     */
    private int lastPosition;

    private boolean stopSendPosition = false;

    /**
     * Sets the data source but does not prepare the player, so prepare must run before start. An
     * IOException is rethrown unchecked, carrying only its message.
     */
    public static RyanMediaPlayer create(Context context, String url) {
        try {
            RyanMediaPlayer mediaPlayer = new RyanMediaPlayer();
            mediaPlayer.setDataSource(url);
            return mediaPlayer;
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    public void setRyanMediaPlayerListener(RyanMediaPlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() throws IllegalStateException {
        super.start();
        // Clearing the flag lets the new poller loop run; each call to start launches another
        // thread.
        stopSendPosition = false;

        // background thread that periodically triggers position updates
        Thread puttingOfPosition = new Thread(runnable);
        puttingOfPosition.setDaemon(true);
        puttingOfPosition.setPriority(3);
        puttingOfPosition.start();

        setOnCompletionListener(new OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                stopSendPosition = true;
                if (listener != null) {
                    listener.onCompleted(RyanMediaPlayer.this);
                }
            }
        });
    }

    /**
     * A Handler made with the no-arg constructor binds to the Looper of the thread that constructs
     * the player. That thread must have a Looper, and listener callbacks run on it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_FROM_SEND_POSITION
                    && listener != null && !stopSendPosition) {
                synchronized (this) {
                    int position = getCurrentPosition();
                    int duration = getDuration();

                    // Example: position 30000 ms of duration 120000 gives 0.25 * 200 = 50. A zero
                    // duration yields NaN or Infinity, which the int cast and clamps turn into 0
                    // or 200. A negative duration gives a negative value, clamped to 0.
                    int scaledPosition = (int) (position / (float) duration * maxPosition);
                    if (scaledPosition < 0) {
                        scaledPosition = 0;
                    }
                    if (scaledPosition > maxPosition) {
                        scaledPosition = maxPosition;
                    }

                    if (lastPosition != scaledPosition) {
                        lastPosition = scaledPosition;
                        listener.onPositionChanged(RyanMediaPlayer.this,
                                scaledPosition);
                    }
                }
            }
        }
    };

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                // The loop sees a set flag within about 100 ms and exits; an interrupt also ends
                // it.
                while (!stopSendPosition) {
                    Thread.sleep(100);
                    if (handler != null) {
                        handler.sendEmptyMessage(WHAT_FROM_SEND_POSITION);
                    }
                }
            } catch (InterruptedException e) {

            }
        }
    };

    private void stopSendPosition() {
        stopSendPosition = true;
        listener = null;
    }

    @Override
    public void reset() {
        super.reset();
        stopSendPosition();
    }

    @Override
    public void stop() throws IllegalStateException {
        super.stop();
        stopSendPosition();
    }

    @Override
    public void release() {
        super.release();
        stopSendPosition();
    }

    public static interface RyanMediaPlayerListener {
        /**
         * @param mediaPlayer
         * @param position    progress in the range 0 to 200
         */
        public void onPositionChanged(MediaPlayer mediaPlayer,
                                      int position);

        public void onCompleted(MediaPlayer mp);
    }
}
