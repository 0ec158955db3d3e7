package com.jallevo.sarawakclub;

/**
 * The "Contact Us" page of the side menu.
 */
public class FragmentContactUs extends FragmentPlainPage {

    public FragmentContactUs() {
        super("Contact Us");
    }
}
