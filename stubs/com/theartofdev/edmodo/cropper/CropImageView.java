/* Stand-in for Android Image Cropper's CropImageView (not served by any registry): only its
 * Guidelines option, which the stand-in does not draw. */
package com.theartofdev.edmodo.cropper;

public class CropImageView {

    public enum Guidelines { ON }
}
