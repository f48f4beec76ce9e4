package com.dalranix;

import static org.robolectric.Shadows.shadowOf;

import android.database.MatrixCursor;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;

/**
 * What the device and the outside world give the app under Robolectric: an (empty) MediaStore
 * image table for SettingActivity's gallery query.
 */
public final class AppHost {
	private AppHost() {
	}

	public static void install() {
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new MatrixCursor(new String[] { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA,
						MediaStore.Images.ImageColumns.BUCKET_ID, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, "count" }));
	}
}
