// Replacement of the image picker library (com.lwkandroid.imagepicker), written for this project
// from the app's calls; not the library's code.
package com.lwkandroid.imagepicker.data;

public enum ImagePickType {
    SINGLE, MULTI
}
