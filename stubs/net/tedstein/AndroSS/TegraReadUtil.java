// Stand-in for AndroSS's Tegra framebuffer reader (net.tedstein.AndroSS), which is not served. The
// device here is no Tegra and has no framebuffer to read: the reader hands back the frame of a
// blank (black) screen at the display's size.
package net.tedstein.AndroSS;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.DisplayMetrics;

public class TegraReadUtil {

	public static boolean isTegraDevice(Context context) {
		return false;
	}

	public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return isTegraDevice(activity);
	}

	public static Bitmap takeScreenshot(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		Bitmap frame = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.BLACK);
		return frame;
	}
}
