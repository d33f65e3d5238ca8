package app.buffer;

import a0.e_2;

import androidx.annotation.NonNull;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Hands back the same ByteBuffer rewound to position 0 on each a(). The limit is left unchanged.
 */
public class ByteBufferRewinder implements e_2<ByteBuffer> {
  private final ByteBuffer buffer;

  public ByteBufferRewinder(ByteBuffer buffer) {
    this.buffer = buffer;
  }

  /**
   * The Buffer cast binds to Buffer.position(int), not the ByteBuffer override that is absent
   * before Java 9.
   */
  @NonNull
  @Override
  public ByteBuffer a() {
    ((Buffer) buffer).position(0);
    return buffer;
  }

  @Override
  public void c() {
    // Do nothing.
  }

  /** Factory for producing {@link ByteBufferRewinder}s from {@link ByteBuffer}s. */
  public static class Factory implements e_2.a_2<ByteBuffer> {

    @NonNull
    @Override
    public Class<ByteBuffer> a() {
      return ByteBuffer.class;
    }

    @NonNull
    @Override
    public e_2<ByteBuffer> b(ByteBuffer data) {
      return new ByteBufferRewinder(data);
    }
  }
}
