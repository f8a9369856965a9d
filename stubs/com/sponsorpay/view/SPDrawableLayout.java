// Replacement for the SponsorPay SDK's SPDrawableLayout, which no registry serves: a RelativeLayout
// that shows a drawable in a centred image view, with only the members CountdownLayout calls.
package com.sponsorpay.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class SPDrawableLayout extends RelativeLayout {
    private final ImageView imageView;

    public SPDrawableLayout(Context context) {
        super(context);
        imageView = new ImageView(context);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT, TRUE);
        addView(imageView, params);
    }

    protected void setDrawableToImageView(Drawable drawable) {
        imageView.setImageDrawable(drawable);
    }

    protected int getPixelsFromDip(int dip) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                getResources().getDisplayMetrics()));
    }
}
