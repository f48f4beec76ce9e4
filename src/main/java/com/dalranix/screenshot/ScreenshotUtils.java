/*
 * Captures the device screen as a Bitmap through root shell commands and plays a shutter sound
 * when a capture succeeds. init loads the sound into a shared static SoundPool and records the
 * music stream volume, so it has to run before any capture that asks for sound.
 * screenshot(Context) first asks TegraReadUtil for a bitmap. Only when that returns null does it
 * fall back to screenshot(Context, boolean), which runs screencap when that binary exists and
 * otherwise copies the framebuffer device and converts it pixel by pixel. Every shell step goes
 * through runRootCommand, which pipes one command into su.
 */
package com.dalranix.screenshot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.dalranix.core.utils.RUtils;
import com.dalranix.core.utils.apache.io.FileUtils;

import java.io.DataOutputStream;
import java.io.File;

import net.tedstein.AndroSS.TegraReadUtil;

@SuppressWarnings("unused")
public class ScreenshotUtils {

	/**
	 * These statics are shared by init and the sound branch of screenshot, and pool stays null
	 * until init runs.
	 */
	static int soundID;
	static int streamVolume;
	static SoundPool pool;
	static AudioManager audioManager;

	public static void init(Context context) {
		pool = new SoundPool(2, AudioManager.STREAM_MUSIC, 100);
		soundID = pool.load(context, RUtils.getRRawID("kuaimen"), 100);
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		// The volume is read only once, so later changes to the music volume are not seen by
		// screenshot, which passes this value for both channels.
		streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public static Bitmap screenshot(Context ctx, boolean needSound) {
		Bitmap result = null;
		File file = new File("/system/bin/screencap");
		if (file.exists()) {

			String dest = new File(ctx.getFilesDir(), "screenshot.png")
					.getAbsolutePath();
			String command = "/system/bin/screencap -p " + dest;
			// a failed capture must not leave an earlier run's file to be decoded
			new File(dest).delete();
			// The result is ignored: if the capture fails the file is absent, decodeFile returns
			// null and no sound plays.
			runRootCommand(command);

			// root wrote the file: it is handed to this app's user, readable by it alone
			String cmd = "chown " + android.os.Process.myUid() + " " + dest + "; chmod 600 " + dest;
			runRootCommand(cmd);

			result = BitmapFactory.decodeFile(dest);
		} else {

			// no screencap binary: read the raw framebuffer instead
			RawImage ri = new RawImage();
			String dest = new File(ctx.getFilesDir(), "screenshot.raw")
					.getAbsolutePath();
			String command = "cat /dev/graphics/fb0 > " + dest;

			new File(dest).delete();
			runRootCommand(command);

			try {
				ri.defaultHeader();
				// The whole dump is read into memory, while its dimensions and depth come from the
				// header set by defaultHeader, not from the file.
				ri.data = FileUtils.readFileToByteArray(new File(dest));
				Bitmap image = Bitmap.createBitmap(ri.width, ri.height,
						Bitmap.Config.ARGB_8888);

				int offset = 0;
				// Converts bits to bytes per pixel, e.g. 32 bpp gives 4, so offset moves one pixel
				// per column.
				int bytesPerPixel = ri.bpp >> 3;
				for (int y = 0; y < ri.height; y++) {
					for (int x = 0; x < ri.width; x++) {
						// Setting the top byte makes every pixel fully opaque, whatever alpha the
						// raw data holds.
						image.setPixel(x, y, ri.getARGB(offset)
								| 0xFF000000);
						offset += bytesPerPixel;
					}
				}
				result = image;
			}
			catch (Exception e) {
				// A read or conversion error is only printed, so result stays null, the caller
				// gets null and no sound plays.
				e.printStackTrace();
			}
		}
		if (result != null) {
			if (needSound) {
				// The sound also needs this preference, which counts as on when it was never set.
				boolean playSound = PreferenceManager
						.getDefaultSharedPreferences(ctx).getBoolean(
								"play_screenshot_sound", true);
				if (playSound) {
					pool.play(soundID, streamVolume, streamVolume, 1, 0, 1);
				}
			}
		}

		return result;
	}

	public static Bitmap screenshot(Context ctx) {

		// The root path, and its sound, run only when this returns null.
		Bitmap bmp = TegraReadUtil.takeScreenshot(ctx);
		if ( bmp == null ) {
			bmp = screenshot(ctx, true);
		}

		return bmp;
	}

	/**
	 * Starts su, writes the command and an exit line to its stdin, then blocks until the shell
	 * ends. The result only says whether this sequence threw, because the command's own exit code
	 * is not read.
	 */
	public static boolean runRootCommand(String command) {
		Process process = null;
		DataOutputStream os = null;
		try {
			process = Runtime.getRuntime().exec("su");
			os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(command + "\n");
			os.writeBytes("exit\n");
			os.flush();
			process.waitFor();
		} catch (Exception e) {
			// Any exception, such as su being absent, is logged as an unrooted device and yields
			// false.
			Log.d("", "the device is not rooted, error message: "
							+ e.getMessage());
			return false;
		} finally {
			try {
				if (os != null) {
					os.close();
				}
				if (process != null) {
					process.destroy();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}

	@SuppressWarnings("unused")
	private static void showTransparentToast(Context ctx) {
		Toast toast = new Toast(ctx);

		TextView tv = new TextView(ctx);
		tv.setText("");

		toast.setView(tv);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

}
