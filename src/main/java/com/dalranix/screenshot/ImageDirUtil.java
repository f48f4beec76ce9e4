/*
 * Returns the absolute path of the public DCIM directory on external storage.
 */
package com.dalranix.screenshot;

import android.os.Environment;

public class ImageDirUtil {
	public static String getDir() {
		return Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DCIM ).getAbsolutePath();
	}
}
