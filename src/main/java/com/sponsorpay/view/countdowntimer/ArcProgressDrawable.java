package com.sponsorpay.view.countdowntimer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * White 1.5-pixel stroked arc showing countdown progress within its bounds.
 */
public final class ArcProgressDrawable extends Drawable {
	
	private Paint arcPaint;
	private float sweepAngle;
	
	public ArcProgressDrawable() {
		
		arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		arcPaint.setColor(Color.WHITE);
		arcPaint.setAntiAlias(true);
		// Math.round(1.5f) is 2, so the stroke is 2 pixels wide.
		arcPaint.setStrokeWidth(Math.round(1.5f));
		arcPaint.setStyle(Style.STROKE);
		
	}
	
	@Override
	public final void draw(final Canvas canvas) {
		
		// The arc starts at the 12 O'clock position (-90 degrees);
		// the negated sweep angle draws it counterclockwise.
		canvas.drawArc(
				new RectF(this.getBounds()), -90.f, -sweepAngle, false, 
				arcPaint);
		
	}

	/**
	 * Update the progress arc. A value of 360 completely fills in the 
	 * arc, i.e., sweeps from 12 O'clock (top) back to 12 O'clock position.
	 * Updates are ignored while the current sweep angle is negative.
	 * @param degrees The arc sweep angle.
	 */
	public final void setProgress(final float degrees) {
		
		// Only a negative current angle blocks updates; the field starts at 0, so the first call
		// always applies.
		if (sweepAngle >= 0.f) {
		
			sweepAngle = degrees;
			invalidateSelf();
			
		}
		
	}
	
	/* (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#setAlpha(int)
	 */
	@Override
	public final void setAlpha(final int alpha) {
		// Ignored		
	}

	/* (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#setColorFilter(android.graphics.ColorFilter)
	 */
	@Override
	public final void setColorFilter(final ColorFilter cf) {
		// Ignored
	}

	/* (non-Javadoc)
	 * @see android.graphics.drawable.Drawable#getOpacity()
	 */
	@Override
	public final int getOpacity() {
		// Opacity is not reported, since alpha and color filters are ignored.
		return PixelFormat.UNKNOWN;
	}
}
