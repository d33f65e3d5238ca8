/*
 * A Glide transformation that returns each resource unchanged. One instance serves every type
 * through an unchecked cast, which works because it holds no type-dependent state.
 */
package app.imagedecode;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.Resource;

import java.security.MessageDigest;

public final class UnitTransformation<T> implements Transformation<T>
{
	private static final Transformation<?> instance = new UnitTransformation<> ();

	@SuppressWarnings ("unchecked")
	@NonNull
	public static <T> UnitTransformation<T> getInstance ()
	{
		return (UnitTransformation<T>) instance;
	}

	private UnitTransformation ()
	{
	}

	@NonNull
	@Override
	public Resource<T> transform (@NonNull Context context, @NonNull Resource<T> resource, int outWidth,
			int outHeight)
	{
		return resource;
	}

	/**
	 * Adds nothing to the cache key, since the output always equals the input.
	 */
	@Override
	public void updateDiskCacheKey (@NonNull MessageDigest messageDigest)
	{
		// Do nothing.
	}
}
