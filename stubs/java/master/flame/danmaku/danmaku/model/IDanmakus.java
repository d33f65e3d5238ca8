// Replacement for DanmakuFlameMaster's IDanmakus (master.flame.danmaku.danmaku.model), written for
// this project from the app's calls; not the library's code.
package master.flame.danmaku.danmaku.model;

/** A collection of danmaku items. */
public interface IDanmakus {

    /** Visits items one by one; accept returns 0 to go on, anything else stops the walk. */
    interface Consumer<T> {
        int accept(T item);
    }

    /** Adds an item; false if the collection keeps it already and holds no duplicates. */
    boolean addItem(BaseDanmaku item);

    void clear();

    boolean isEmpty();

    /** Walks the items in order, holding the collection's lock for the whole walk. */
    void forEachSync(Consumer<BaseDanmaku> consumer);
}
