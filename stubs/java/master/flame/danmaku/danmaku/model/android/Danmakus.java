// Replacement for DanmakuFlameMaster's Danmakus (master.flame.danmaku.danmaku.model.android),
// written for this project from the app's calls; not the library's code.
package master.flame.danmaku.danmaku.model.android;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;

/** Holds danmaku items in the order they were added. */
public class Danmakus implements IDanmakus {

    /** Sort type of a plain list: duplicates kept. Any other type holds each item once. */
    public static final int ST_BY_LIST = 4;

    private final Collection<BaseDanmaku> items;

    public Danmakus() {
        this(0);
    }

    public Danmakus(int sortType) {
        items = sortType == ST_BY_LIST ? new ArrayList<BaseDanmaku>() : new LinkedHashSet<BaseDanmaku>();
    }

    @Override
    public synchronized boolean addItem(BaseDanmaku item) {
        return item != null && items.add(item);
    }

    @Override
    public synchronized void clear() {
        items.clear();
    }

    @Override
    public synchronized boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public synchronized void forEachSync(Consumer<BaseDanmaku> consumer) {
        for (BaseDanmaku item : items) {
            if (consumer.accept(item) != 0) {
                break;
            }
        }
    }
}
