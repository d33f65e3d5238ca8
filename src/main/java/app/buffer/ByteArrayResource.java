/*
 * Wraps a non-null byte array as a Glide Resource whose size is the array length and whose recycle
 * releases nothing.
 */
package app.buffer;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.util.Preconditions;

/**
 * Allows wrapping a byte[] in a
 * {@link Resource}.
 */
public class ByteArrayResource implements Resource<byte[]> {
  private final byte[] data;

  public ByteArrayResource(byte[] data) {
    this.data = Preconditions.checkNotNull(data);
  }

  @NonNull
  @Override
  public byte[] get() {
    return data;
  }

  @Override
  public int getSize() {
    return data.length;
  }

  /**
   * Nothing is pooled or cleared here, so get keeps returning the same array object after recycle.
   */
  @Override
  public void recycle() {
    // Do nothing.
  }

  @NonNull
  @Override
  public Class<byte[]> getResourceClass() {
    return byte[].class;
  }
}
