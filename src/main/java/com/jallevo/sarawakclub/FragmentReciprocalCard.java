package com.jallevo.sarawakclub;

/**
 * The "Reciprocal Cards" page of the side menu.
 */
public class FragmentReciprocalCard extends FragmentPlainPage {

    public FragmentReciprocalCard() {
        super("Reciprocal Cards");
    }
}
