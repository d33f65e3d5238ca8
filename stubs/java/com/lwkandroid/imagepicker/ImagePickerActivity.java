// Replacement of the image picker library (com.lwkandroid.imagepicker), written for this project
// from the app's calls; not the library's code.
package com.lwkandroid.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.lwkandroid.imagepicker.data.ImageBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Opens the system's image chooser, copies each picked image into the cache folder (cropped when
 * asked) and hands the files back as "ImageBeans".
 */
public class ImagePickerActivity extends Activity {
    private static final int PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getBooleanExtra("multi", false));
            startActivityForResult(Intent.createChooser(pick, null), PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ArrayList<ImageBean> beans = new ArrayList<>();
        if (resultCode == RESULT_OK && data != null) {
            ArrayList<Uri> uris = new ArrayList<>();
            if (data.getClipData() != null) {
                for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                    uris.add(data.getClipData().getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
            for (Uri uri : uris) {
                String path = save(uri, beans.size());
                if (path != null) {
                    beans.add(new ImageBean(path));
                }
            }
        }
        setResult(beans.isEmpty() ? RESULT_CANCELED : RESULT_OK, new Intent().putParcelableArrayListExtra("ImageBeans", beans));
        finish();
    }

    private String save(Uri uri, int index) {
        String folder = getIntent().getStringExtra("cachePath");
        File dir = folder != null ? new File(folder) : getCacheDir();
        dir.mkdirs();
        File out = new File(dir, "picked_" + System.currentTimeMillis() + "_" + index + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                return null;
            }
            int[] crop = getIntent().getIntArrayExtra("crop");
            if (crop != null) {
                // The crop is always the centred part, chosen without the user; the library's own
                // picker instead shows a crop screen where the user places the crop box.
                bitmap = crop(bitmap, crop[0], crop[1], crop[2], crop[3]);
            }
            try (FileOutputStream fos = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            }
            return out.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The largest centred part with the aspect x:y, scaled to width x height.
     */
    private static Bitmap crop(Bitmap source, int x, int y, int width, int height) {
        int w = source.getWidth();
        int h = source.getHeight();
        int cropW = Math.min(w, h * x / y);
        int cropH = Math.min(h, w * y / x);
        Bitmap part = Bitmap.createBitmap(source, (w - cropW) / 2, (h - cropH) / 2, cropW, cropH);
        return Bitmap.createScaledBitmap(part, width, height, true);
    }
}
