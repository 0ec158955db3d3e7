/*
 * Adds only ViewPager's two standard constructors, so it pages exactly as ViewPager does; the one
 * taking an AttributeSet lets layouts inflate it.
 */
package com.jallevo.sarawakclub;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The ViewPager of the photo preview screen.
 */
public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
