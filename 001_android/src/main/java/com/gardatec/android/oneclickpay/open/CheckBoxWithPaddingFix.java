package com.gardatec.android.oneclickpay.open;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.CheckBox;

/**
 * A CheckBox which adjusts the left compound padding: a negative padding
 * below API 17 and an extra padding from API 17 on.
 *
 */
public class CheckBoxWithPaddingFix extends CheckBox {


    public CheckBoxWithPaddingFix(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
    }

    public CheckBoxWithPaddingFix(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    /**
     * Always computed from the superclass value, so the adjustment never accumulates across calls.
     */
    @Override
    public int getCompoundPaddingLeft() {
        int sdkVer = Build.VERSION.SDK_INT;
        // get scale factor
        Resources resources = this.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float density = metrics.density;

        // Dips are turned into pixels with rounding. At density 2.0, 5 dp adds 10 px and 10 dp
        // takes away 20 px.
        if (sdkVer >= Build.VERSION_CODES.JELLY_BEAN_MR1) {//4.2以上需要给padding
            return super.getCompoundPaddingLeft() + (int)(5 * density + 0.5f);
        } else {//其他的手机需要给负的padding
            return super.getCompoundPaddingLeft() - (int)(10 * density + 0.5f);
        }
    }
}
