package com.jallevo.sarawakclub;

/**
 * The "About Us" page of the side menu.
 */
public class FragmentAboutUs extends FragmentPlainPage {

    public FragmentAboutUs() {
        super("About Us");
    }
}
