package com.jallevo.sarawakclub;

/**
 * The "Club Amenities" page of the side menu.
 */
public class FragmentClubAmenities extends FragmentPlainPage {

    public FragmentClubAmenities() {
        super("Club Amenities");
    }
}
