// Replacement for DanmakuFlameMaster's DanmakuTimer (master.flame.danmaku.danmaku.model), written
// for this project from the app's calls; not the library's code.
package master.flame.danmaku.danmaku.model;

/** The play clock of a danmaku renderer (the app only creates one). */
public class DanmakuTimer {

    public DanmakuTimer() {
    }
}
