// Replacement for the permission library's result callback (RxJava Consumer shape), written for
// this project from the app's calls; not the library's code.
package functions;

/** Receives one value; may throw. */
public interface ResultConsumer<T> {
    void accept(T t) throws Exception;
}
