/*
 * Checks the two media wrappers under Robolectric's media shadows. The player test registers a
 * 1000 ms clip, starts it and drives the main looper, expecting progress scaled to a 0 to 200
 * range and then a completion callback. The sound pool test expects the shadow's load notice to
 * reach the listener with the sample id and status 0.
 */
package com.dalranix.core.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

	@Test
	public void mediaPlayerReportsScaledProgressThenCompletion() throws Exception {
		String url = "http://127.0.0.1/lesson.mp3";
		// Registers a 1000 ms clip with no preparation delay for this URL, so prepare and start
		// can run in the shadow player.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 0));
		final List<Integer> positions = new ArrayList<Integer>();
		// A one-element array, so the anonymous listener can set it.
		final boolean[] completed = { false };
		RyanMediaPlayer player = RyanMediaPlayer.create(RuntimeEnvironment.getApplication(), url);
		player.setRyanMediaPlayerListener(new RyanMediaPlayer.RyanMediaPlayerListener() {
			public void onPositionChanged(MediaPlayer mediaPlayer, int position) {
				positions.add(position);
			}

			public void onCompleted(MediaPlayer mp) {
				completed[0] = true;
			}
		});
		player.prepare();
		player.start();

		// 250 ms of 1000 is 50 of 200; the poller posts every 100 ms of real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		// The position poller runs on real time, so the test sleeps and idles until 50 arrives,
		// for up to about 5 s.
		for (int i = 0; i < 50 && !positions.contains(50); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The latest position must be 50, because the clip clock stays at 250 ms while only real
		// time passes.
		assertEquals(Integer.valueOf(50), positions.get(positions.size() - 1));
		assertFalse(completed[0]);

		// 800 more ms takes the clip clock to 1050, past its 1000 ms end, so completion fires.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		assertTrue(completed[0]);
	}

	@Test
	public void soundPoolPassesLoadCompletionOn() {
		final int[] loaded = { -1, -1 };
		// At most one stream, on the music stream, with quality 0.
		RyanSoundPool pool = new RyanSoundPool(1, AudioManager.STREAM_MUSIC, 0);
		pool.setRyanSoundPoolListener(new RyanSoundPool.RyanSoundPoolListener() {
			public void onPositionChanged(RyanSoundPool p, int position) {
			}

			public void onLoadCompleted(RyanSoundPool soundPool, int sampleId, int status) {
				loaded[0] = sampleId;
				loaded[1] = status;
			}

			public void onCompleted(RyanSoundPool p) {
			}
		});
		int id = pool.load("/sdcard/click.ogg", 1);
		// The shadow does no real loading; a successful load is announced for the path, then the
		// main looper is idled so any posted callback runs.
		shadowOf(pool).notifyPathLoaded("/sdcard/click.ogg", true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(id, loaded[0]);
		// A successful load is reported with status 0.
		assertEquals(0, loaded[1]);
	}
}
