// Replacement for DanmakuFlameMaster's IDisplayer (master.flame.danmaku.danmaku.model), written
// for this project from the app's calls; not the library's code.
package master.flame.danmaku.danmaku.model;

/** The surface a renderer draws items on; the app only passes it along. */
public interface IDisplayer {
}
