/*
 * Tracks Glide requests so they can be paused, resumed, restarted or cleared as a group. Every
 * request passed to runRequest goes into a weak-keyed set, so one no longer referenced elsewhere
 * can drop out. Requests that were paused or held back also go into pendingRequests, a plain list
 * whose strong references keep them alive until resumeRequests or clearRequests empties it. The
 * paused flag, set by the pause methods and reset by resumeRequests, decides whether runRequest
 * and restartRequests begin a request at once or queue it. Each loop walks a snapshot of the set,
 * because removeRequest changes the set while clearRequests is iterating.
 */
package request;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public class RequestTracker {

  private final Set<Request> requests = Collections.newSetFromMap(new WeakHashMap());

  private final List<Request> pendingRequests = new ArrayList();

  private boolean paused;

  /**
   * Returns true for null. Otherwise it returns true only when the request was in either
   * collection, and only then is the request cleared.
   */
  public boolean removeRequest(@Nullable Request request) {
    if (request == null) {
      return true;
    } else {
      boolean isOwnedByUs = this.requests.remove(request);
      // The pending removal is written first so it always runs. With the operands the other way
      // round, || would skip it whenever the set removal had already succeeded.
      isOwnedByUs = this.pendingRequests.remove(request) || isOwnedByUs;
      if (isOwnedByUs) {
        request.clear();
      }

      return isOwnedByUs;
    }
  }

  public void clearRequests() {
    Iterator<Request> iterator = Util.getSnapshot(this.requests).iterator();

    while (iterator.hasNext()) {
      Request request = iterator.next();
      this.removeRequest(request);
    }

    this.pendingRequests.clear();
  }

  /**
   * Clears each request that is running or complete and queues it in pendingRequests. Requests in
   * neither state are left as they are.
   */
  public void pauseAllRequests() {
    this.paused = true;
    Iterator<Request> iterator = Util.getSnapshot(this.requests).iterator();

    while (true) {
      Request request;
      do {
        if (!iterator.hasNext()) {
          return;
        }

        request = iterator.next();
      } while (!request.isRunning() && !request.isComplete());

      request.clear();
      this.pendingRequests.add(request);
    }
  }

  /**
   * Unlike pauseAllRequests, this touches only running requests, and it pauses them rather than
   * clearing them, so complete requests keep their result.
   */
  public void pauseRunningRequests() {
    this.paused = true;
    Iterator<Request> iterator = Util.getSnapshot(this.requests).iterator();

    while (iterator.hasNext()) {
      Request request = iterator.next();
      if (request.isRunning()) {
        request.pause();
        this.pendingRequests.add(request);
      }
    }
  }

  /**
   * Skips complete and already cleared requests. The rest are cleared, then begun again at once,
   * or queued when the tracker is paused.
   */
  public void restartRequests() {
    Iterator<Request> iterator = Util.getSnapshot(this.requests).iterator();

    while (true) {
      Request request;
      do {
        if (!iterator.hasNext()) {
          return;
        }

        request = iterator.next();
      } while (request.isComplete());

      if (!request.isCleared()) {
        request.clear();
        if (!this.paused) {
          request.begin();
        } else {
          this.pendingRequests.add(request);
        }
      }
    }
  }

  /**
   * Begins every request that is neither complete nor running, then empties pendingRequests.
   */
  public void resumeRequests() {
    this.paused = false;
    Iterator<Request> iterator = Util.getSnapshot(this.requests).iterator();

    while (true) {
      Request request;
      do {
        do {
          if (!iterator.hasNext()) {
            this.pendingRequests.clear();
            return;
          }

          request = iterator.next();
        } while (request.isComplete());
      } while (request.isRunning());

      request.begin();
    }
  }

  public void runRequest(@NonNull Request request) {
    this.requests.add(request);
    if (!this.paused) {
      request.begin();
    } else {
      request.clear();
      // Level 2 is Log.VERBOSE, so the message appears only when verbose logging is enabled for
      // this tag.
      if (Log.isLoggable("RequestTracker", 2)) {
        Log.v("RequestTracker", "Paused, delaying request");
      }

      this.pendingRequests.add(request);
    }

  }

  @Override
  public String toString() {
    return super.toString() + "{numRequests=" + this.requests.size() + ", isPaused=" + this.paused + "}";
  }
}
