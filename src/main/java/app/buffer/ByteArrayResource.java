package app.buffer;

import androidx.annotation.NonNull;

import c0.v_2;

import w0.i_2;

/**
 * Allows wrapping a byte[] in a
 * {@link v_2}.
 */
public class ByteArrayResource implements v_2<byte[]> {
  /**
   * get() returns this stored array itself, so every caller shares its contents.
   */
  private final byte[] data;

  public ByteArrayResource(byte[] data) {
    this.data = i_2.d(data);
  }

  @NonNull
  @Override
  public byte[] get() {
    return data;
  }

  /**
   * Size is the array length, one unit per byte.
   */
  @Override
  public int c() {
    return data.length;
  }

  @Override
  public void b() {
    // Do nothing.
  }

  @NonNull
  @Override
  public Class<byte[]> d() {
    return byte[].class;
  }
}
