/*
 * Extends SoundPool to forward load-complete callbacks to a RyanSoundPoolListener. The constructor
 * registers the forwarding listener and starts a thread that posts a message every 200 ms while
 * stopSendPosition is false. The Handler accepts a message only when its code matches, a listener
 * is set and the flag is false.
 */
package com.dalranix.core.media;

import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;

public class RyanSoundPool extends SoundPool {
    /**
     * upper bound of the reported position
     */
    private final static int maxPosition = 200;

    /**
     * Message code shared by the poller and the Handler check.
     */
    private static int WHAT_FROM_SEND_POSITION = 222;

    private int lastPosition;

    /**
     * Read by both the poller loop and the Handler; it starts false, so polling begins at
     * construction.
     */
    private boolean stopSendPosition = false;

    private RyanSoundPoolListener ryanSoundPoolListener;

    public RyanSoundPool(int maxStreams, int streamType, int srcQuality) {
        super(maxStreams, streamType, srcQuality);

        this.setOnLoadCompleteListener(new OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // A load that finishes before any listener is set is not reported, so the listener
                // should be set before calling load.
                if (ryanSoundPoolListener != null) {
                    ryanSoundPoolListener.onLoadCompleted(RyanSoundPool.this, sampleId, status);
                }
            }
        });

        // The poller starts from the constructor and is not marked daemon, so it runs before any
        // listener is set.
        new Thread(runnable).start();
    }

    public void setRyanSoundPoolListener(RyanSoundPoolListener listener) {
        this.ryanSoundPoolListener = listener;
    }

    /**
     * Field initializers run before the constructor body, so this Handler binds to the
     * constructing thread's Looper, and that thread must have one.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_FROM_SEND_POSITION
                    && ryanSoundPoolListener != null && !stopSendPosition) {
                synchronized (this) {

                }
            }
        }
    };

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                while (!stopSendPosition) {
                    // Polls every 200 ms; an interrupt ends the loop.
                    Thread.sleep(200);
                    if (handler != null) {
                        handler.sendEmptyMessage(WHAT_FROM_SEND_POSITION);
                    }
                }
            } catch (InterruptedException e) {

            }
        }
    };

    public static interface RyanSoundPoolListener {
        /**
         * @param soundPool
         * @param position  progress in the range 0 to 200
         */
        public void onPositionChanged(RyanSoundPool soundPool, int position);

        /**
         * @param soundPool
         * @param sampleId  returned by SoundPool.load(Context, int, int)
         * @param status    0 for success, or a non-zero value for error
         */
        public void onLoadCompleted(RyanSoundPool soundPool, int sampleId, int status);

        public void onCompleted(RyanSoundPool ryanSoundPool);
    }
}
