// Replacement for DanmakuFlameMaster's ICacheManager (master.flame.danmaku.danmaku.model), written
// for this project from the app's calls; not the library's code.
package master.flame.danmaku.danmaku.model;

/** The drawing cache a renderer may use; the app only passes it along. */
public interface ICacheManager {
}
