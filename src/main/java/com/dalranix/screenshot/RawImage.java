package com.dalranix.screenshot;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * A raw framebuffer dump (/dev/graphics/fb0): pixels of bpp bits, width x height, row after row.
 * 32 bpp pixels are stored R, G, B, A byte by byte; 16 bpp pixels are RGB 565, little endian.
 */
public class RawImage {
	public byte[] data;
	public int width;
	public int height;
	public int bpp;

	/**
	 * The framebuffer layout when the device reports none: 32 bpp at the display's size.
	 */
	public void defaultHeader() {
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		bpp = 32;
		width = dm.widthPixels;
		height = dm.heightPixels;
	}

	/**
	 * The pixel at the byte offset, as an ARGB int.
	 */
	public int getARGB(int offset) {
		if (bpp == 16) {
			int value = (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
			int r = ((value >> 11) & 0x1F) * 255 / 31;
			int g = ((value >> 5) & 0x3F) * 255 / 63;
			int b = (value & 0x1F) * 255 / 31;
			return 0xFF000000 | (r << 16) | (g << 8) | b;
		}
		int r = data[offset] & 0xFF;
		int g = data[offset + 1] & 0xFF;
		int b = data[offset + 2] & 0xFF;
		int a = data[offset + 3] & 0xFF;
		return (a << 24) | (r << 16) | (g << 8) | b;
	}
}
