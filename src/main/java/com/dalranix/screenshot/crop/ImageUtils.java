/*
 * Writes bitmaps to files as compressed images: compress decodes a downsampled copy of a file and
 * saves it as JPEG at quality 80, saveToFile writes one bitmap at a given quality, and a private
 * variant lowers quality until the file fits a size limit.
 */
package com.dalranix.screenshot.crop;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {
	
	public static boolean compress(String srcPath, String outPath) 
			throws IOException {
		
		Bitmap bitmap = getCompressImage(srcPath, 600f);
		if (bitmap == null)
			return false;
		
		int qualityRate = 80;
		
		
		saveToFile(outPath, bitmap, qualityRate, Bitmap.CompressFormat.JPEG);
		
		return true;
	}
	
	private static Bitmap getCompressImage(String srcPath, float maxPx){
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, newOpts);
		newOpts.inJustDecodeBounds = false;
		// The sample size is the height divided by 600, truncated: an 1800 pixel tall image gives
		// 3, and anything under 1200 pixels gives 1.
		int sampleSize = (int) (newOpts.outHeight / maxPx);
		if (sampleSize <= 0)
			sampleSize = 1;
		newOpts.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(srcPath, newOpts);

	}
	
	public static void saveToFile(String path, Bitmap bitmap,
			int compress, Bitmap.CompressFormat outFormat){
		
		FileOutputStream out = null;
		
		File file = new File(path);
		file.delete();
		
		try{
			try{
				out = new FileOutputStream(path);
				bitmap.compress(outFormat, compress, out);	
			}catch(Exception e){
				e.printStackTrace();				
				// Any write failure is rethrown unchecked, while errors from flushing or closing
				// are ignored.
				throw new RuntimeException(e.getMessage());
			}
		}finally{
				if(out != null) { 
					try {
						out.flush();
						out.close();
					} catch (IOException e) {} 
				}
		}
	}
	
	
	private static void saveToFile(String path, Bitmap bitmap, 
			Bitmap.CompressFormat outFormat, long maxFileSize){
		
		FileOutputStream out = null;
		
		File file = new File(path);
		file.delete();
		
		int compress = 100;
		// lower the quality step by step until the file fits or the quality floor is reached
		for(long fileSize = maxFileSize + 1; fileSize > maxFileSize; ){
			
			try{
				out = new FileOutputStream(path);
				bitmap.compress(outFormat, compress, out);	
			}catch(Exception e){
				e.printStackTrace();
				throw new RuntimeException(e.getMessage());
			}finally{
				if(out != null) { 
					try {
						out.flush();
						out.close();
					} catch (IOException e) {} 
				}
			}

			fileSize = file.length();
			compress -= 5;
			if(compress <= 30) return;
		}
	}
	
}
