package com.dalranix.screenshot;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Makes the mosaic layer for a bitmap: a transparent bitmap of the same size in which the given
 * rectangle is filled, block by block, with each block's average colour of the source.
 */
public class MosaicProcessor {

	public static Bitmap makeMosaic(Bitmap src, Rect rect, int blockSize) {
		int w = src.getWidth();
		int h = src.getHeight();
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Rect area = new Rect(rect);
		if (!area.intersect(0, 0, w, h)) {
			return result;
		}
		int size = Math.max(1, blockSize);
		int[] pixels = new int[size * size];
		for (int top = area.top; top < area.bottom; top += size) {
			int bh = Math.min(size, area.bottom - top);
			for (int left = area.left; left < area.right; left += size) {
				int bw = Math.min(size, area.right - left);
				int count = bw * bh;
				src.getPixels(pixels, 0, bw, left, top, bw, bh);
				long a = 0, r = 0, g = 0, b = 0;
				for (int i = 0; i < count; i++) {
					int c = pixels[i];
					a += c >>> 24;
					r += (c >> 16) & 0xFF;
					g += (c >> 8) & 0xFF;
					b += c & 0xFF;
				}
				int color = (int) ((a / count) << 24 | (r / count) << 16 | (g / count) << 8 | (b / count));
				for (int i = 0; i < count; i++) {
					pixels[i] = color;
				}
				result.setPixels(pixels, 0, bw, left, top, bw, bh);
			}
		}
		return result;
	}
}
