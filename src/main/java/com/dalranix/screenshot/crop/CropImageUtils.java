/*
 * Gets an image path for an ExActivity by gallery pick or camera capture, optionally passing
 * through CropActivity, and returns it through activity.onCropImage. show stores the crop options
 * and the chosen action in static fields and starts the picker or the camera. The activity must
 * then pass its results to onActivityResult, which routes them by request code to the pick, camera
 * or crop handler. Those handlers read the same static fields, so a result is handled with the
 * options of the latest show call, and mLock keeps show and result handling from running together.
 * Intermediate images go to two fixed temp files, each overwritten on reuse.
 */
package com.dalranix.screenshot.crop;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.dalranix.core.activity.ExActivity;
import com.dalranix.core.app.ExApplication;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class CropImageUtils {
	
	private static final int CHOOSE_FROM_STORAGE = 1021;
	private static final int CROP_AN_IMAGE = 1022;
	private static final int TAKE_FROM_CAMERA = 1023; 
	private static final Object mLock = new Object();
	 
	/**
	 * Values matched against the "action" extra: ACTION_SELECT is 1021 and returns the picked
	 * file, ACTION_SELECT_CROP is 1023 and crops the picked image, and ACTION_TAKE_CROP is 1024
	 * and crops a camera shot.
	 */
	public static int ACTION_SELECT = CHOOSE_FROM_STORAGE;
	public static int ACTION_SELECT_CROP = TAKE_FROM_CAMERA;  
	public static int ACTION_TAKE_CROP = CHOOSE_FROM_STORAGE + 3;
	
	private static int action = ACTION_SELECT;
	private static int aspectX = 2;
	private static int aspectY = 3;
	/**
	 * -1 means no output size was given, which leaves that axis unscaled after cropping.
	 */
	private static int outputX = -1;
	private static int outputY = -1;
	
	public static void show(ExActivity activity, Intent intent) {
		if(!checkHasSDCard(activity))return;
		synchronized(mLock){
			
			aspectX = intent.getIntExtra("aspectX", 2);
			aspectY = intent.getIntExtra("aspectY", 3);
			outputX = intent.getIntExtra("outputX", -1);
			outputY = intent.getIntExtra("outputY", -1);
			action = intent.getIntExtra("action", ACTION_SELECT);
			
			// Any action other than the two pick values starts the camera, whose photo is returned
			// uncropped unless the action is ACTION_TAKE_CROP.
			if(ACTION_SELECT == action ||
					ACTION_SELECT_CROP == action) doChooseImageAction(activity); else doTakeImageAction(activity);
			
		}
	}
	 
	private static boolean checkHasSDCard(ExActivity activity){
		String status = Environment.getExternalStorageState();
		if (!status.equals(Environment.MEDIA_MOUNTED)){
			activity.alert("please install your sdcard.");
			return false;
		}
		return true;
	}
	
    private static void doTakeImageAction(ExActivity activity){
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String status=Environment.getExternalStorageState();
            if(status.equals(Environment.MEDIA_MOUNTED)){
                // With storage mounted the camera writes the full image to the take file and the
                // result intent is not read for it; otherwise onTakeImageFromCamera uses the image
                // carried in the camera's result.
                intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(getOutputTakeFile()));
            }
            activity.startActivityForResult(intent, TAKE_FROM_CAMERA);
        } catch (ActivityNotFoundException e) {
            activity.alert("take picture failure.");
        }
    }
	
	private static void doChooseImageAction(ExActivity activity){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // The gallery component is tried first; if starting it throws, the component is cleared
        // and the system chooser lists any app that handles the same request.
        intent.setClassName("com.android.camera", "com.android.camera.GalleryPicker"); 
        try{
        	activity.startActivityForResult(intent, CHOOSE_FROM_STORAGE);
        }catch(Exception e){
            intent.setComponent(null);
            activity.startActivityForResult(
                Intent.createChooser(intent, "select app to open"),
                CHOOSE_FROM_STORAGE);
        }
    }
    
    
    public static void onActivityResult(ExActivity activity, int requestCode, int resultCode, Intent data){
    	synchronized(mLock){
	    	// Cancelled results are dropped.
	    	if(resultCode != Activity.RESULT_OK) return;
	    	
	        switch(requestCode) {
	            case CHOOSE_FROM_STORAGE: if(data != null && data.getData() != null) onChooseImageFromStorage(activity, data.getData()); break;
	            case CROP_AN_IMAGE: onCropAnImage(activity, data);							break;
	            case TAKE_FROM_CAMERA: onTakeImageFromCamera(activity, data);				break;
	        }
    	}
    }
    
    private static void onTakeImageFromCamera(ExActivity activity, Intent data){
        String status = Environment.getExternalStorageState();
        File outFile = null;
        if(status.equals(Environment.MEDIA_MOUNTED)){
        	outFile = getOutputTakeFile();
        }else{
        	// Without mounted storage the photo arrives as a bitmap in the "data" extra, or
        	// failing that as a URI; either is written to the crop file at JPEG quality 90, after
        	// any stale take file is removed.
        	getOutputTakeFile().delete();
        	Bitmap bitmap = (Bitmap) data.getExtras().get("data");
        	if(bitmap != null){
            	ImageUtils.saveToFile(((outFile = getOutputCropFile()).getAbsolutePath()), 
            			bitmap, 90, Bitmap.CompressFormat.JPEG);            	
        	}else{
        	    Uri uri = data.getData();
        	    if(uri != null){
        	    	try{
                        // outFile is assigned only after decodeUri returns, so a decode failure
                        // leaves it null and ends in the failure alert below.
                        bitmap = decodeUri(activity, uri);
	                	ImageUtils.saveToFile(((outFile = getOutputCropFile()).getAbsolutePath()), 
	                			bitmap, 90, Bitmap.CompressFormat.JPEG);            	
        	    	}catch(Exception e){
        	    		
        	    	}
        	    }
        	}
        }
    	if(outFile != null && outFile.exists()){
    		// Only ACTION_TAKE_CROP sends the shot on to the crop screen; other actions hand back
    		// the file path directly.
    		if(ACTION_TAKE_CROP == action ) doCropImageAction(activity, Uri.fromFile(outFile));
    		else onGetResultPath(activity, outFile.getAbsolutePath());
    	}else{
    		activity.alert("take picture failure.");
    	}
    }
    
    
    /**
     * CropActivity returns its file in the "path" extra. The bitmap is scaled to outputX by
     * outputY; for example, 400x600 with outputX 200 and outputY 300 gives a scale of 0.5 on both
     * axes. Without outputX or outputY (-1) that axis keeps the crop's own size.
     */
    private static void onCropAnImage(ExActivity activity, Intent data){
    	String path = data.getStringExtra("path");
		if(path != null){
			Bitmap bitmap = BitmapFactory.decodeFile(path);
        	Matrix m = new Matrix();
            int sWidth = bitmap.getWidth();
            int sHeight = bitmap.getHeight();
            
            
            float xScale = outputX > 0 ? ((float) outputX) / sWidth : 1;
            float yScale = outputY > 0 ? ((float) outputY) / sHeight : 1;
            
            m.postScale(xScale, yScale); 
            
            Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                            bitmap.getHeight(), m, true);
            // at the crop's own size createBitmap hands back the same bitmap
            if(newBitmap != bitmap) bitmap.recycle();
            // The scaled result replaces the crop file at JPEG quality 90, and both bitmaps are
            // recycled before that file's path is returned.
            ImageUtils.saveToFile(getOutputCropFile().getAbsolutePath(), newBitmap, 90, Bitmap.CompressFormat.JPEG);
            newBitmap.recycle();
            onGetResultPath(activity, getOutputCropFile().getAbsolutePath());
		}else{
    		activity.alert("crop failure.");
		}
    }
    
    private static void onGetResultPath(ExActivity activity, String imagePath){
    	activity.onCropImage(imagePath);
    }
    
	
	private static void onChooseImageFromStorage(ExActivity activity, Uri data){
		// ACTION_SELECT returns the picked image's path; any other action sends the URI on to the
		// crop screen.
		if(ACTION_SELECT == action){
			String pickedImagePath = getUriFileRealPath(activity, data);
			onGetResultPath(activity, pickedImagePath);
		}else{
	        doCropImageAction(activity, data);
		}
    }
	
	private static String getUriFileRealPath(ExActivity context, Uri uri){
		String[] proj = { MediaStore.Images.Media.DATA };
		// The cursor's lifecycle is tied to the activity. A provider with no DATA path (a
		// document, a file URI) has its image copied to the crop file, as the camera's URI is.
		Cursor actualImageCursor = context.managedQuery(uri,proj,null,null,null);
		int actual_image_column_index = actualImageCursor == null ? -1 : actualImageCursor.getColumnIndex(MediaStore.Images.Media.DATA);
		// A missing cursor, a missing DATA column or an empty result all leave path null and fall
		// back to copying the image.
		String path = actual_image_column_index >= 0 && actualImageCursor.moveToFirst() ? actualImageCursor.getString(actual_image_column_index) : null;
		if(path == null){
			try{
				ImageUtils.saveToFile(getOutputCropFile().getAbsolutePath(), decodeUri(context, uri), 90, Bitmap.CompressFormat.JPEG);
				// If decoding or saving throws, path stays null, and that null is what the caller
				// passes to onCropImage.
				path = getOutputCropFile().getAbsolutePath();
			}catch(Exception e){
			}
		}
		return path;
    }
	
    /**
     * The image goes to CropActivity through its static setter, as the explorer hands one over.
     * Only the aspect ratio goes in the intent, and the output size is applied afterwards in
     * onCropAnImage.
     */
    private static void doCropImageAction(ExActivity activity, Uri intentData){
        Intent intent = new Intent();
        intent.setData(intentData);
        intent.putExtra("aspectX",aspectX);
        intent.putExtra("aspectY",aspectY);
        intent.setClass(activity, CropActivity.class);
        try{
            // A decode failure is ignored, and the crop screen is still started with the URI in
            // its intent.
            CropActivity.setShotResult(decodeUri(activity, intentData));
        }catch(Exception e){
            
        }
        activity.startActivityForResult( intent, CROP_AN_IMAGE);
    }
    
    private static Bitmap decodeUri(ExActivity activity, Uri uri) throws IOException{
        InputStream is = activity.getContentResolver().openInputStream(uri);
        // decodeStream yields null rather than throwing for data it cannot decode, so callers may
        // receive a null bitmap.
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        is.close();
        return bitmap;
    }
    
    
    private static File getOutputCropFile(){
    	File img = null;
		// With storage mounted, the temp folder on external storage is created before use;
		// otherwise the path points into the app's internal files folder under temp. The name is
		// fixed, so each crop overwrites the last.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			new File(Environment.getExternalStorageDirectory() + "/.tonight/temp/"
					  ).mkdirs();
            img = new File(Environment.getExternalStorageDirectory() + "/.tonight/temp/", "crop_image_activity.jpg"); 
		}else{
			File dir = ExApplication.Get().getFilesDir();
			dir =  new File(dir, "temp/");
	        img = new File(dir, "crop_image_activity.jpg");
		}
		return img;
    }
    
    
    private static File getOutputTakeFile(){
    	File img = null;
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			new File(Environment.getExternalStorageDirectory() + "/.tonight/temp/"
					  ).mkdirs();
            // Same layout as the crop file under a different name, so a camera shot and a crop
            // result never replace each other.
            img = new File(Environment.getExternalStorageDirectory() + "/.tonight/temp/", "take_image_activity.jpg"); 
		}else{
			File dir = ExApplication.Get().getFilesDir();
			dir =  new File(dir, "temp/");
	        img = new File(dir, "take_image_activity.jpg");
		}
		return img;
    }
}
