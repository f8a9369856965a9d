/*
 * Shows a countdown badge: a label with the remaining time, centered in the layout, over a
 * drawable that layers a white progress arc and a half-transparent black oval. The constructor
 * fixes the duration and the rate for turning milliseconds into arc degrees. Callers then pass the
 * elapsed time to updateRemaining, which rewrites the label and shortens the arc in step.
 */
package com.sponsorpay.view.countdowntimer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sponsorpay.view.SPDrawableLayout;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** 
 * Counter circle view.
 *
 */
public final class CountdownLayout extends SPDrawableLayout {

  private Long durationMillis;
  private TextView timeLabel;
  private float degreesPerMilli;
  private ArcProgressDrawable arcDrawable;

  public CountdownLayout(Context context, Long durationMillis) {
    super(context);

    this.durationMillis = durationMillis;
    // A 5000 ms duration gives 0.072 degrees per millisecond.
    this.degreesPerMilli = 360 / (float) durationMillis;

    this.timeLabel = new TextView(context);
    final RelativeLayout.LayoutParams params =
        new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT, 
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.addRule(
        RelativeLayout.CENTER_IN_PARENT, 
        RelativeLayout.TRUE);
    this.timeLabel.setLayoutParams(params);

    this.timeLabel.setGravity(Gravity.CENTER);
    this.timeLabel.setText(formatTime(this.durationMillis));
    this.timeLabel.setTextColor(Color.WHITE);
    this.timeLabel.setContentDescription("countdownTextView");

    final int dimension = getPixelsFromDip(30);
    final GradientDrawable shape = new GradientDrawable();
    shape.setColor(Color.BLACK);
    shape.setShape(GradientDrawable.OVAL);
    shape.setAlpha(128);
    shape.setSize(dimension, dimension);
    shape.setUseLevel(false);

    this.arcDrawable = new ArcProgressDrawable();
    // The arc starts as a full circle, matching the full duration shown in the label.
    this.arcDrawable.setProgress(360);

    final LayerDrawable ld = 
        new LayerDrawable(
            new Drawable[] {
                arcDrawable, 
                shape});

    this.setDrawableToImageView(ld);

    this.addView(this.timeLabel);
    this.setContentDescription("countdownView");
  }

  /**
   * Update the time label and the arc progress to show the time remaining 
   * after the given elapsed time. Nothing changes once the elapsed time 
   * exceeds the countdown duration.
   * @param elapsedTime The time elapsed since the countdown started.
   */
  public final void updateRemaining(final long elapsedTime) {

    final long remainingTime = durationMillis - elapsedTime;

    // Past the end the label and arc keep their last values; at exactly the duration they show "0"
    // and an empty arc.
    if (remainingTime < 0) return;

    timeLabel.setText(formatTime(remainingTime));
    // With 5000 ms total and 2000 ms elapsed, 3000 × 0.072 gives a 216-degree arc.
    final float sweepAngle = remainingTime * degreesPerMilli; 
    arcDrawable.setProgress(sweepAngle);
  }

  private static String formatTime(final long time) {

    final long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(time);

    // 125000 ms formats as "2:05". Minutes wrap at 60, so 3,725,000 ms also shows "2:05". Below a
    // minute only whole seconds show, so 59999 ms gives "59".
    if (totalSeconds > 59L) {
      final long minutes =
          TimeUnit.MILLISECONDS.toMinutes(time) %
          TimeUnit.HOURS.toMinutes(1);
      final long seconds = totalSeconds % TimeUnit.MINUTES.toSeconds(1);
      return String.format(Locale.ENGLISH, "%d:%02d", minutes, seconds);
    }
    return Long.toString(totalSeconds);
  }
}
