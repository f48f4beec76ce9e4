package com.dalranix.screenshot.crop;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.*;
import android.graphics.*;
import android.net.Uri;
import android.os.*;
import android.provider.MediaStore;
import com.dalranix.core.activity.ExActivity;
import com.dalranix.core.utils.RUtils;
import com.dalranix.screenshot.EditorTest;
import java.io.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** CropImageUtils pick/take/crop to a caller's onCropImage; ImageUtils.compress. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageUtilsTest {
	public static class Caller extends ExActivity {
		String image;

		@Override
		public void onCropImage(String path) {
			image = path;
		}
	}

	/** The device's media store: a pick's DATA, a scanned file's URI. */
	public static class Gallery extends ShareProvider {
		static String path;

		@Override
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(p);
			c.addRow(new Object[] { path });
			return c;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/file?path=" + arg));
			return out;
		}
	}

	Caller caller;
	ShadowActivity sa;

	@Before
	public void start() {
		Robolectric.buildContentProvider(Gallery.class).create(MediaStore.AUTHORITY);
		caller = Robolectric.buildActivity(Caller.class).setup().get();
		sa = shadowOf(caller);
	}

	private static String jpeg(String path, int w, int h) throws Exception {
		try (OutputStream out = new FileOutputStream(path)) {
			Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return path;
	}

	private static String size(String path) {
		Bitmap b = BitmapFactory.decodeFile(path);
		return b.getWidth() + "x" + b.getHeight();
	}

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void pickTakeAndCropAnswerOnCropImage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Gallery.path = jpeg(caller.getFilesDir() + "/picked.jpg", 40, 60);
		CropImageUtils.show(caller, new Intent());
		sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		assertEquals(Gallery.path, caller.image);
		CropImageUtils.show(caller, new Intent()); // a pick with no DATA path, from a file manager
		File doc = EditorTest.writeImage(caller.getFilesDir(), "doc.png", 30, 20, Color.RED);
		sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
		assertEquals("30x20", size(caller.image));
		CropImageUtils.show(caller, new Intent().putExtra("action", CropImageUtils.ACTION_TAKE_CROP)
				.putExtra("aspectX", 1).putExtra("outputX", 100).putExtra("outputY", 150));
		Intent take = sa.getNextStartedActivityForResult().intent;
		jpeg(((Uri) take.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getQueryParameter("path"), 800, 1200);
		sa.receiveResult(take, Activity.RESULT_OK, null);
		Intent crop = sa.getNextStartedActivityForResult().intent;
		assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
		assertEquals(1, crop.getIntExtra("aspectX", 0));
		sa.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("path", jpeg(caller.getFilesDir() + "/cut.jpg", 200, 300)));
		assertEquals("100x150", size(caller.image));
		String small = caller.getFilesDir() + "/small.jpg";
		assertTrue(ImageUtils.compress(crop.getData().getPath(), small));
		assertEquals("400x600", size(small));
	}

	@Test
	public void selectCropOpensThePickInTheEditorAndItsSaveAnswersOnCropImage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File picked = EditorTest.writeImage(caller.getFilesDir(), "picked.png", 40, 60, Color.BLUE);
		CropImageUtils.show(caller, new Intent().putExtra("action", CropImageUtils.ACTION_SELECT_CROP)); // no outputX/Y: the crop's size
		sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent crop = sa.getNextStartedActivityForResult().intent;
		ActivityController<CropActivity> editor = Robolectric.buildActivity(CropActivity.class, crop);
		shadowOf(editor.get()).setCallingActivity(caller.getComponentName());
		CropActivity a = editor.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(40, a.getImageViewBitmap().getWidth());
		a.findViewById(RUtils.getRID("pen_85")).performClick();
		a.findViewById(RUtils.getRID("crop_crop_btn")).performClick();
		assertTrue(a.isFinishing());
		sa.receiveResult(crop, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		Bitmap result = BitmapFactory.decodeFile(caller.image);
		assertEquals("40x60", size(caller.image));
		int px = result.getPixel(20, 30); // the picked blue, through two JPEG saves
		assertTrue(Color.blue(px) > 240 && Color.red(px) < 16 && Color.green(px) < 16);
	}

	@Test
	public void noStorageCancelAndCropWithoutPathGiveNoResult() {
		CropImageUtils.show(caller, new Intent());
		assertNull(sa.getNextStartedActivityForResult());
		assertEquals("please install your sdcard.", alert());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CropImageUtils.show(caller, new Intent().putExtra("action", CropImageUtils.ACTION_TAKE_CROP));
		Intent take = sa.getNextStartedActivityForResult().intent;
		sa.receiveResult(take, Activity.RESULT_CANCELED, null);
		assertNull(sa.getNextStartedActivityForResult());
		sa.receiveResult(take, Activity.RESULT_OK, null);
		sa.receiveResult(sa.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		assertEquals("crop failure.", alert());
		assertNull(caller.image);
	}
}
