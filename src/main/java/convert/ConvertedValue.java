package convert;

import com.bumptech.glide.load.engine.Resource;

/**
 * The value that a converter makes of a resource.
 */
public class ConvertedValue {
    private final Resource<?> resource;

    ConvertedValue(Resource<?> resource) {
        this.resource = resource;
    }

    public Object get() {
        return resource.get();
    }
}
