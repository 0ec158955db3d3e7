/*
 * Stand-in for the SlidingRootNav library (not served by any reachable registry), written for
 * this app from its callers: a side menu that lies beneath the activity's content and is shown by
 * sliding the content aside.
 */
package com.yarolegovich.slidingrootnav;

public interface SlidingRootNav {

    void closeMenu(boolean animated);
}
