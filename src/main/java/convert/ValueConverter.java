/*
 * Turns a Glide Resource into a ConvertedValue by handing it to ConverterImpl.create.
 */
package convert;

import com.bumptech.glide.load.engine.Resource;

public final class ValueConverter extends BaseConverter {

  public static ConvertedValue convert(Resource resource) {
    return ConverterImpl.create(resource);
  }

}
