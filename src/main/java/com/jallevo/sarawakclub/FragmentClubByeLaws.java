package com.jallevo.sarawakclub;

/**
 * The "Club Bye-Laws" page of the side menu.
 */
public class FragmentClubByeLaws extends FragmentPlainPage {

    public FragmentClubByeLaws() {
        super("Club Bye-Laws");
    }
}
