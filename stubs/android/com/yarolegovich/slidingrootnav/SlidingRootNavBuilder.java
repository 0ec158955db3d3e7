/*
 * Stand-in for the SlidingRootNav library (not served by any reachable registry), written for
 * this app from its callers. inject() moves the activity's content into a new root, puts the menu
 * layout beneath it, and lets the toolbar's navigation button open and close the menu.
 */
package com.yarolegovich.slidingrootnav;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingRootNavBuilder {

    static final String KEY_MENU_OPENED = "com.yarolegovich.slidingrootnav.menu_opened";

    private final Activity activity;
    private Toolbar toolbar;
    private boolean menuOpened;
    private boolean contentClickableWhenMenuOpened = true;
    private Bundle savedState;
    private int menuLayoutRes;

    public SlidingRootNavBuilder(Activity activity) {
        this.activity = activity;
    }

    public SlidingRootNavBuilder withToolbarMenuToggle(Toolbar toolbar) {
        this.toolbar = toolbar;
        return this;
    }

    public SlidingRootNavBuilder withMenuOpened(boolean opened) {
        this.menuOpened = opened;
        return this;
    }

    public SlidingRootNavBuilder withContentClickableWhenMenuOpened(boolean clickable) {
        this.contentClickableWhenMenuOpened = clickable;
        return this;
    }

    public SlidingRootNavBuilder withSavedState(Bundle state) {
        this.savedState = state;
        return this;
    }

    public SlidingRootNavBuilder withMenuLayout(int layoutRes) {
        this.menuLayoutRes = layoutRes;
        return this;
    }

    public SlidingRootNav inject() {
        ViewGroup contentParent = activity.findViewById(android.R.id.content);
        View content = contentParent.getChildAt(0);
        contentParent.removeView(content);

        final RootLayout root = new RootLayout(activity, content, contentClickableWhenMenuOpened);
        View menu = LayoutInflater.from(activity).inflate(menuLayoutRes, root, false);
        root.addView(menu);
        root.addView(content);
        root.menu = menu;
        contentParent.addView(root);

        if (toolbar != null) {
            root.toggle = new DrawerArrowDrawable(toolbar.getContext());
            toolbar.setNavigationIcon(root.toggle);
            toolbar.setNavigationContentDescription("Menu");
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    root.setOpened(!root.opened);
                }
            });
        }

        boolean opened = savedState != null ? savedState.getBoolean(KEY_MENU_OPENED, menuOpened) : menuOpened;
        root.setOpened(opened);
        keepStateOf(root);
        return root;
    }

    /**
     * Writes the open state into the activity's saved state, where withSavedState finds it again
     * after recreation.
     */
    private void keepStateOf(final RootLayout root) {
        final Application application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
                if (a == activity) {
                    outState.putBoolean(KEY_MENU_OPENED, root.opened);
                }
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (a == activity) {
                    application.unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityCreated(Activity a, Bundle b) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }
        });
    }

    /**
     * The new root: the menu beneath, the content above. Opening slides the content aside and
     * shows the menu; while open, taps on the content close the menu instead of reaching it,
     * unless the content was made clickable.
     */
    static class RootLayout extends FrameLayout implements SlidingRootNav {

        private static final float MENU_SHARE = 0.7f;

        final View content;
        final boolean contentClickable;
        View menu;
        DrawerArrowDrawable toggle;
        boolean opened;

        RootLayout(Activity activity, View content, boolean contentClickable) {
            super(activity);
            this.content = content;
            this.contentClickable = contentClickable;
        }

        void setOpened(boolean open) {
            opened = open;
            menu.setVisibility(open ? VISIBLE : INVISIBLE);
            // The content jumps at once to 70 percent of the root's width, unlike the library,
            // which animates the slide and also lets the user drag it open.
            content.setTranslationX(open ? getWidth() * MENU_SHARE : 0);
            if (toggle != null) {
                toggle.setProgress(open ? 1f : 0f);
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            content.setTranslationX(opened ? getWidth() * MENU_SHARE : 0);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            return opened && !contentClickable && ev.getX() >= content.getX();
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            if (opened && !contentClickable && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                setOpened(false);
            }
            return opened || super.onTouchEvent(ev);
        }

        @Override
        public void closeMenu(boolean animated) {
            // The animated flag is ignored and the menu closes at once, unlike the library, which
            // animates the close when the flag is true.
            setOpened(false);
        }
    }
}
