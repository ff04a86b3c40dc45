package com.talvoria.cordova.invoice;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows the invoice picture fitted to the view's width, and zooms it on the field being edited.
 */
public class ImageViewTouch extends ImageView {
	private final Matrix matrix = new Matrix();

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sets the picture's matrix to the fitted one zoomed by scale about (x, y); scale 1 shows the
	 * whole width. With show false the matrix is only kept, to be shown by a later call.
	 */
	public void locationPic(float scale, float x, float y, boolean show) {
		Drawable drawable = getDrawable();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0) {
			return;
		}
		float fit = getWidth() * 1f / drawable.getIntrinsicWidth();
		matrix.setScale(fit, fit);
		matrix.postScale(scale, scale, x, y);
		if (show) {
			setScaleType(ScaleType.MATRIX);
			setImageMatrix(matrix);
		}
	}
}
