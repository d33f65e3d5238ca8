// Replacement for DanmakuFlameMaster's IDanmakuView (master.flame.danmaku.controller), written for
// this project from the app's calls; not the library's code.
package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.IDanmakus;

/** A view that shows danmaku items; implemented by a View. */
public interface IDanmakuView {

    /** Receives taps on items, long presses on items, and taps on blank space of the view. */
    interface OnDanmakuClickListener {

        /** Items under a tap; true if handled. */
        boolean onDanmakuClick(IDanmakus danmakus);

        /** Items under a long press; true if handled. */
        boolean onDanmakuLongClick(IDanmakus danmakus);

        /** A tap that hit no item (or whose items were not handled); true if handled. */
        boolean onViewClick(IDanmakuView view);
    }

    /** The listener set on the view, or null. */
    OnDanmakuClickListener getOnDanmakuClickListener();

    /** Half-width of the touch box used to hit-test items, in px. */
    float getXOff();

    /** Half-height of the touch box used to hit-test items, in px. */
    float getYOff();

    /** The items on screen now, or null. */
    IDanmakus getCurrentVisibleDanmakus();
}
