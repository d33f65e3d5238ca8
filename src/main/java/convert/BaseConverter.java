package convert;

/**
 * The base of the value converters.
 */
public abstract class BaseConverter {
}
