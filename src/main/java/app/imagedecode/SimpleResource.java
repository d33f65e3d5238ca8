package app.imagedecode;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;

/**
 * Allows wrapping any object to represent it as a {@link Resource}.
 *
 * @param <T> The type of the wrapped object.
 */
public class SimpleResource<T> implements Resource<T>
{
	protected final T value;

	public SimpleResource (@NonNull T value)
	{
		// value must not be null.
		this.value = com.bumptech.glide.util.Preconditions.checkNotNull (value);
	}

	@Override
	@NonNull
	public Class<T> getResourceClass ()
	{
		// The runtime class of value, which may be a subclass of T.
		return (Class<T>) value.getClass ();
	}

	@NonNull
	@Override
	public final T get ()
	{
		return value;
	}

	@Override
	public final int getSize ()
	{
		// Always counts as size 1, whatever memory the wrapped object really uses.
		return 1;
	}

	/**
	 * Nothing to release, and the wrapped object stays usable.
	 */
	@Override
	public void recycle ()
	{

		// Do nothing
	}
}
