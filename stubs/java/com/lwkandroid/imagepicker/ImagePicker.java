// Replacement of the image picker library (com.lwkandroid.imagepicker), written for this project
// from the app's calls; not the library's code.
package com.lwkandroid.imagepicker;

import android.app.Activity;
import android.content.Intent;

import com.lwkandroid.imagepicker.data.ImagePickType;
import com.lwkandroid.imagepicker.utils.GlideImagePickerDisplayer;

/**
 * Picks images through the system's chooser (ImagePickerActivity) and returns them to the
 * caller's onActivityResult as the ArrayList<ImageBean> extra "ImageBeans". With doCrop the image
 * is cut to the given aspect from its centre and scaled to the given size.
 */
public class ImagePicker {
    private ImagePickType pickType = ImagePickType.SINGLE;
    private int maxNum = 1;
    private String cachePath;
    private int[] crop;

    public ImagePicker pickType(ImagePickType pickType) {
        this.pickType = pickType;
        return this;
    }

    public ImagePicker maxNum(int maxNum) {
        this.maxNum = maxNum;
        return this;
    }

    /**
     * The system chooser offers its own camera entry.
     */
    public ImagePicker needCamera(boolean needCamera) {
        return this;
    }

    public ImagePicker cachePath(String cachePath) {
        this.cachePath = cachePath;
        return this;
    }

    public ImagePicker doCrop(int aspectX, int aspectY, int outputX, int outputY) {
        crop = new int[]{aspectX, aspectY, outputX, outputY};
        return this;
    }

    public ImagePicker displayer(GlideImagePickerDisplayer displayer) {
        return this;
    }

    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ImagePickerActivity.class)
                .putExtra("multi", pickType == ImagePickType.MULTI && maxNum > 1)
                .putExtra("cachePath", cachePath)
                .putExtra("crop", crop);
        activity.startActivityForResult(intent, requestCode);
    }
}
