// Replacement of the image picker library (com.lwkandroid.imagepicker), written for this project
// from the app's calls; not the library's code. The picker here uses the system's own chooser, so
// the displayer draws nothing itself.
package com.lwkandroid.imagepicker.utils;

public class GlideImagePickerDisplayer {
}
