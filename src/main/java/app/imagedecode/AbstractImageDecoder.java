/*
 * Decodes an image source into a Glide resource with Android's ImageDecoder, turning Glide's
 * request options into decoder settings. decode reads the options once and passes a header
 * listener to the subclass's decodeWithListener. ImageDecoder calls that listener once it has read
 * the image's size. There the listener chooses the allocator, memory policy, target size and color
 * space before any pixels are decoded. Subclasses only run the decode and wrap the result.
 */
package app.imagedecode;

import android.annotation.SuppressLint;
import android.graphics.ColorSpace;
import android.graphics.ImageDecoder;
import android.os.Build;
import android.util.Log;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.bitmap.HardwareConfigState;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.PreferredColorSpace;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

import java.io.IOException;

/**
 * A base {@code ResourceDecoder} for converting an {@link ImageDecoder.Source} into a
 * Bitmap-like resource type using {@link android.graphics.ImageDecoder}.
 *
 * @param <T> The type of the resource that will be decoded.
 */
@RequiresApi (api = Build.VERSION_CODES.P)
public abstract class AbstractImageDecoder<T> implements ResourceDecoder<ImageDecoder.Source, T>
{

    // Glide's shared state that decides whether hardware bitmaps may be used for a given size.
    final HardwareConfigState hardwareConfig = HardwareConfigState.getInstance ();

    @Nullable
    @Override
    public final Resource<T> decode (
            @NonNull ImageDecoder.Source source,
            final int width,
            final int height,
            @NonNull Options options) throws IOException
    {
        final DecodeFormat decodeFormat = options.get (Downsampler.DECODE_FORMAT);
        final DownsampleStrategy downsampleStrategy = options.get (DownsampleStrategy.OPTION);
        // An absent option counts as false; the null check keeps the unboxing from throwing.
        final boolean allowHardwareKey = options.get (Downsampler.ALLOW_HARDWARE_CONFIG) != null
                && options.get (Downsampler.ALLOW_HARDWARE_CONFIG);
        final PreferredColorSpace bitmapColorSpaceKey = options.get (Downsampler.PREFERRED_COLOR_SPACE);
        return decodeWithListener (source, width, height, new ImageDecoder.OnHeaderDecodedListener ()
        {
            @SuppressLint ("Override")
            @Override
            public void onHeaderDecoded (ImageDecoder decoder, ImageDecoder.ImageInfo info, ImageDecoder.Source source)
            {
                // Uses hardware memory only when Glide allows it for this width and height;
                // otherwise the bitmap goes in software memory.
                if (hardwareConfig.isHardwareConfigAllowed (width, height, allowHardwareKey, false))
                {
                    decoder.setAllocator (ImageDecoder.ALLOCATOR_HARDWARE);
                }
                else
                {
                    decoder.setAllocator (ImageDecoder.ALLOCATOR_SOFTWARE);
                }

                if (decodeFormat == DecodeFormat.PREFER_RGB_565)
                {
                    // The low-RAM policy lets the decoder choose a smaller pixel format, in line
                    // with a request for RGB_565.
                    decoder.setMemorySizePolicy (ImageDecoder.MEMORY_POLICY_LOW_RAM);
                }
                decoder.setOnPartialImageListener (new ImageDecoder.OnPartialImageListener ()
                {
                    @Override
                    public boolean onPartialImage (@NonNull ImageDecoder.DecodeException e)
                    {
                        // Returning false makes a truncated or damaged image fail the decode
                        // instead of producing a partial picture.
                        return false;
                    }
                });

                Size size = info.getSize ();
                // Integer.MIN_VALUE is Glide's SIZE_ORIGINAL, so in that case the image's own size
                // becomes the target.
                int targetWidth = width == Integer.MIN_VALUE ? size.getWidth () : width;
                int targetHeight = height == Integer.MIN_VALUE ? size.getHeight () : height;

                float densityMultiplier;

                // For example, a 4000x3000 image fit inside 1000x1000 gives 0.25. The two lines
                // below then round that to a target of 1000x750.
                densityMultiplier = downsampleStrategy.getScaleFactor (size.getWidth (), size.getHeight (), targetWidth, targetHeight);

                int targetSampleWidth = Math.round (size.getWidth () * densityMultiplier);
                int targetSampleHeight = Math.round (size.getHeight () * densityMultiplier);

                if (Log.isLoggable ("ImageDecoder", Log.VERBOSE))
                {
                    Log.v ("ImageDecoder", "Resizing from [" + size.getWidth () + "x" + size.getHeight () + "]" + " to [" + targetSampleWidth + "x" + targetSampleHeight + "] scaleFactor: " + densityMultiplier);
                }


                decoder.setTargetSize (targetSampleWidth, targetSampleHeight);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                {
                    // Display P3 is used only when it was requested and the image itself is wide
                    // gamut. Any other case gets sRGB.
                    decoder.setTargetColorSpace (ColorSpace.get (bitmapColorSpaceKey == PreferredColorSpace.DISPLAY_P3 && info.getColorSpace () != null && info.getColorSpace ().isWideGamut () ? ColorSpace.Named.DISPLAY_P3 : ColorSpace.Named.SRGB));
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    decoder.setTargetColorSpace (ColorSpace.get (ColorSpace.Named.SRGB));
                }
            }
        });
    }

    @Override
    public final boolean handles (@NonNull ImageDecoder.Source source, @NonNull Options options)
    {
        // Accepts every source and every set of options.
        return true;

    }

    // Must decode the source with the given listener so the settings above take effect, and wrap
    // the result as a Resource.
    protected abstract Resource<T> decodeWithListener (ImageDecoder.Source source, int width, int height, ImageDecoder.OnHeaderDecodedListener listener) throws IOException;
}
