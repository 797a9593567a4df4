/*
 * Makes the picker show a default image whenever no image is chosen. The constructor and
 * removeImage load it through overridePreview, so getData stays null while the default shows.
 */
package com.mathworks.project.impl.settingsui;

import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImagePickerWithDefault extends ImagePicker{
    
    private File fDefaultImage;

    public ImagePickerWithDefault(String select, String remove, int pixels, 
            File defaultImage) {
        super(select, remove, pixels, true);
        fDefaultImage = defaultImage;
        try {
            // An unreadable default only logs its stack trace and leaves the panel empty.
            overridePreview(ImageIO.read(fDefaultImage));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public void removeImage() {
        super.removeImage();
        try {
            overridePreview(ImageIO.read(fDefaultImage));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
