package com.jallevo.sarawakclub;

/**
 * The "Happenings" page of the side menu.
 */
public class FragmentHappenings extends FragmentPlainPage {

    public FragmentHappenings() {
        super("Happenings");
    }
}
