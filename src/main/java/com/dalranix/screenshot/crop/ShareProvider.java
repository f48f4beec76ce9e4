package com.dalranix.screenshot.crop;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

/**
 * Hands a private file of the app's files directory, such as the editor's share copy, to the app
 * the user shares with: the share intent carries getUri(name) with a read grant, so the file
 * itself stays readable by this app alone.
 */
public class ShareProvider extends ContentProvider {
	public static final String AUTHORITY = "com.dalranix.screenshot.trail.share";

	public static Uri getUri(String name) {
		return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(name).build();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// a single name, which getFileStreamPath keeps inside the files directory
		return ParcelFileDescriptor.open(getContext().getFileStreamPath(uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return uri.getLastPathSegment().endsWith(".png") ? "image/png" : "image/jpeg";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
