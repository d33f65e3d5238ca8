// Replacement for DanmakuFlameMaster's BaseDanmaku (master.flame.danmaku.danmaku.model), written
// for this project from the app's calls; not the library's code.
package master.flame.danmaku.danmaku.model;

/** One barrage item; a subclass places it on screen and reports its bounds in view px. */
public abstract class BaseDanmaku {

    public abstract float getLeft();

    public abstract float getTop();

    public abstract float getRight();

    public abstract float getBottom();
}
