/*
 * Wraps a Glide resource in a ConvertedValue whose get reads it.
 */
package convert;

import com.bumptech.glide.load.engine.Resource;

class ConverterImpl {

    static ConvertedValue create(Resource<?> resource) {
        return new ConvertedValue(resource);
    }
}
