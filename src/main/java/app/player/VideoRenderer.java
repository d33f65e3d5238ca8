/*
 * Declares a renderer contract that takes danmaku events, a surface and a position, reports events
 * through a Listener, and can be paused, flushed, cleared and released. Counters holds per-type
 * counts, timestamps and durations plus a private pending queue. Implementations receive it in
 * queueInput, and copyFrom and reset carry over or clear its values between runs.
 */
package app.player;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.ICacheManager;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.IDisplayer;

import master.flame.danmaku.danmaku.model.android.Danmakus;

public interface VideoRenderer {

  interface Listener {
    void onEvent(BaseDanmaku event);
  }

  class Counters {

    private boolean released;
    public boolean enabled;

    public int videoCount;
    public int renderedFrames;
    public int droppedFrames;

    public int audioCount;

    public int textCount;

    public int metadataCount;

    public int otherCount;

    public int pendingCount;
    public int lastPendingCount;
    /**
     * Private, so callers can add to it only through queueSample and empty it only through reset.
     */
    private IDanmakus pendingQueue = new Danmakus(Danmakus.ST_BY_LIST);

    public DanmakuTimer timer = new DanmakuTimer();
    public BaseDanmaku lastFormat;

    public long firstTimestamp;
    public long lastTimestamp;
    public long totalDuration;

    public boolean hasTimestamp;

    public long bufferedDuration;
    public long lastBufferDuration;

    public long extraDuration;

    /**
     * Copies the counts, timestamps and durations but not enabled, released, renderedFrames,
     * droppedFrames, lastFormat, the timer or the pending queue; a null source leaves this object
     * unchanged.
     */
    public void copyFrom(Counters counters) {
      if (counters == null) return;
      this.lastPendingCount = counters.lastPendingCount;
      this.videoCount = counters.videoCount;
      this.audioCount = counters.audioCount;
      this.textCount = counters.textCount;
      this.metadataCount = counters.metadataCount;
      this.otherCount = counters.otherCount;
      this.pendingCount = counters.pendingCount;
      this.firstTimestamp = counters.firstTimestamp;
      this.lastTimestamp = counters.lastTimestamp;
      this.totalDuration = counters.totalDuration;
      this.hasTimestamp = counters.hasTimestamp;
      this.bufferedDuration = counters.bufferedDuration;
      this.lastBufferDuration = counters.lastBufferDuration;
      this.extraDuration = counters.extraDuration;
    }

    /**
     * lastPendingCount takes the old pendingCount before it is zeroed, so the previous total
     * survives one reset; for example, pendingCount 12 becomes lastPendingCount 12 and
     * pendingCount 0. lastBufferDuration, extraDuration and the frame counts are kept.
     */
    public void reset() {
      lastPendingCount = pendingCount;
      pendingCount = 0;
      otherCount = 0;
      metadataCount = 0;
      textCount = 0;
      audioCount = 0;
      videoCount = 0;
      firstTimestamp = 0;
      lastTimestamp = 0;
      totalDuration = 0;
      bufferedDuration = 0;
      hasTimestamp = false;
      synchronized (this) {
        pendingQueue.clear();
      }
    }

    /** Adds to the counter of the given type and returns its new value, or 0 for an unknown type. */
    public int addCount(int mediaType, int count) {
      // Codes 1, 6, 5, 4 and 7 select videoCount, audioCount, textCount, metadataCount and
      // otherCount. With audioCount at 2, addCount(6, 3) sets it to 5 and returns 5, and a
      // negative count lowers the counter.
      int result = 0;
      switch (mediaType) {
        case 1:
          videoCount += count;
          result = videoCount;
          break;
        case 6:
          audioCount += count;
          result = audioCount;
          break;
        case 5:
          textCount += count;
          result = textCount;
          break;
        case 4:
          metadataCount += count;
          result = metadataCount;
          break;
        case 7:
          otherCount += count;
          result = otherCount;
          break;
      }
      return result;
    }

    public int addPendingCount(int count) {
      int result = 0;
      pendingCount += count;
      result = pendingCount;
      return result;
    }

    /**
     * Samples are dropped once released is true; otherwise they join the queue that reset clears.
     */
    public void queueSample(BaseDanmaku sample) {
      if (released) return;
      pendingQueue.addItem(sample);
    }
  }

  void setSurface(ICacheManager surface);

  void queueInput(IDisplayer surface, IDanmakus rendererEvent, long rendererPositionUs,
      Counters rendererCounters);

  void flushPending();

  void setListener(Listener listener);

  void setOutputEnabled(boolean outputEnabled);

  void setPaused(boolean paused);

  void clear();


  void release();
}
