/*
 * Tests CountdownLayout's text label and arc through the views it adds as children. The arc's
 * sweep angle is read by reflection from the first layer of the image view's LayerDrawable.
 */
package com.sponsorpay.view.countdowntimer;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class CountdownLayoutTest {
    private static <T> T child(CountdownLayout view, Class<T> type) {
        for (int i = 0; i < view.getChildCount(); i++) {
            if (type.isInstance(view.getChildAt(i))) {
                return type.cast(view.getChildAt(i));
            }
        }
        // Failing here shows the layout lacks a child of the expected type, not a wrong value.
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String label(CountdownLayout view) {
        return child(view, TextView.class).getText().toString();
    }

    private static float sweep(CountdownLayout view) throws Exception {
        LayerDrawable layers = (LayerDrawable) child(view, ImageView.class).getDrawable();
        // sweepAngle is private to ArcProgressDrawable, so reflection has to open it.
        Field angle = ArcProgressDrawable.class.getDeclaredField("sweepAngle");
        angle.setAccessible(true);
        return angle.getFloat(layers.getDrawable(0));
    }

    @Test
    public void countdownShowsTheTimeLeftAndSweepsTheArc() throws Exception {
        CountdownLayout minutes = new CountdownLayout(RuntimeEnvironment.getApplication(), 125000L);
        // 125000 ms is 125 s, shown as minutes and seconds: 2:05.
        assertEquals("2:05", label(minutes));

        CountdownLayout view = new CountdownLayout(RuntimeEnvironment.getApplication(), 10000L);
        assertEquals("10", label(view));
        assertEquals(360f, sweep(view), 0.01f);

        // The expected values match 2500 ms left of 10000: 2.5 s shown as "2", and 360 × 2500 /
        // 10000 = 90°.
        view.updateRemaining(7500);
        assertEquals("2", label(view));
        assertEquals(90f, sweep(view), 0.01f);

        // A value above the 10000 ms total must leave both the label and the arc as they were.
        view.updateRemaining(10001);
        assertEquals("2", label(view));
        assertEquals(90f, sweep(view), 0.01f);
    }
}
