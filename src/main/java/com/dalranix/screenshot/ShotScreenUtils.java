/*
 * Helpers that turn an Activity's window into a Bitmap and write bitmaps to disk as JPEG.
 * takeScreenShot renders the decor view itself, without root. The two save methods differ in
 * target and quality: savePic writes to any path at quality 60, while
 * copyBitmapToPubliclyAccessibleFile writes a named file in the app's files directory at quality
 * 40.
 */
package com.dalranix.screenshot;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShotScreenUtils {
	public static Bitmap takeScreenShot(Activity activity) {
		View view = activity.getWindow().getDecorView();

		// Both sizes are zero before layout, and createBitmap then throws
		// IllegalArgumentException, so this must be called after the window is laid out.
		int width = view.getWidth();
		int height = view.getHeight();

		// render the decor view into a new bitmap
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));

		return bmp;
	}

	public static void savePic(Bitmap b, String strFileName) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(strFileName);
			// I/O failures are logged and swallowed, so the caller gets no sign that the file was
			// not written.
			b.compress(Bitmap.CompressFormat.JPEG, 60, fos);
			fos.flush();
			fos.close();
		}
		catch (FileNotFoundException e) {
			Log.d("ShotScreenUtils", "Exception:FileNotFoundException");
			e.printStackTrace();
		}
		catch (IOException e) {
			Log.d("ShotScreenUtils", "IOException:IOException");
			e.printStackTrace();
		}
		finally {
			try {
				if (fos != null) {
					fos.close();
				}
			}
			catch (IOException e) {
			}
		}
	}

	/*
	 * Save the bitmap as image/jpeg to a private file in the app's files
	 * directory; ShareProvider.getUri(name) hands it to another app.
	 */
	public static void copyBitmapToPubliclyAccessibleFile(Context ctx, Bitmap bm, String name) {
		FileOutputStream f = null;
		try {
			// Deleting first makes append mode start from an empty file, so an earlier image with
			// this name is replaced, not extended.
			ctx.deleteFile(name);

			f = ctx.openFileOutput(name, Context.MODE_PRIVATE | Context.MODE_APPEND);

			bm.compress(Bitmap.CompressFormat.JPEG, 40, f);
		}
		catch (FileNotFoundException e) {
			Log.d("ShotScreenUtils", "Exception:FileNotFoundException");
			e.printStackTrace();
		}
		finally {
			try {
				f.close();
			}
			catch (Exception e) {
				// Ignore
			}
		}

	}

}
