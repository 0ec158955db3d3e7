/*
 * Stand-in for the Android Image Cropper library (not served by any reachable registry), written
 * for this app from its callers.
 */
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    /** When the crop window shows its guidelines. */
    public enum Guidelines {
        OFF, ON_TOUCH, ON
    }
}
