package com.zaltanix.comsdk;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helpers for WeChat messages.
 */
public class Util {
	/**
	 * Returns the bitmap as PNG bytes, recycling it afterwards when needRecycle is true.
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// PNG is lossless, so the quality 100 has no effect.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		// Recycle only after compressing, because a recycled bitmap can no longer be compressed.
		if (needRecycle) {
			bmp.recycle();
		}
		return output.toByteArray();
	}
}
