/*
 * A plain View that consumes touch events only while its host activity reports the menu as
 * inflated; setMenuHost must be called before any touch arrives, since onTouchEvent reads the host
 * without a null check.
 */
package com.jallevo.sarawakclub;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

public class HiddenMenuClickConsumer extends View {
    private MainActivity menuHost;


    public HiddenMenuClickConsumer(Context context) {
        super(context);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return menuHost.isMenuInflated();
    }


    public void setMenuHost(MainActivity layout) {
        menuHost=layout;
    }

}
