/*
 * Keeps a weak-keyed set of Glide Targets and forwards each onStart, onStop and onDestroy it
 * receives to every target in the set. Targets join and leave through addListener and
 * removeListener. Because the set is backed by a WeakHashMap, a target no longer referenced
 * elsewhere can drop out without being removed. Each callback loops over a snapshot copy, so a
 * target may add or remove listeners during its own callback without disturbing the loop.
 */
package request;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.LifecycleListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.util.Util;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

public final class LifecycleListenerRegistry implements LifecycleListener {

    private final Set<Target<?>> lifecycleListeners = Collections.newSetFromMap(
            new WeakHashMap<>());

    /**
     * 清空所有 LifecycleTarget。
     */
    public void clearListeners() {
        lifecycleListeners.clear();
    }

    /**
     * 获取所有的生命周期监听者。
     *
     * @return 所有的生命周期监听者。
     */
    @NonNull
    public List<Target<?>> getLifecycleListeners() {
        return Util.getSnapshot(lifecycleListeners);
    }

    public void addListener(@NonNull Target<?> target) {
        // Adding a target that is already present changes nothing, since the set ignores
        // duplicates.
        lifecycleListeners.add(target);
    }

    public void removeListener(@NonNull Target<?> target) {
        lifecycleListeners.remove(target);
    }

    @Override
    public void onDestroy() {
        for (Target<?> target : Util.getSnapshot(lifecycleListeners)) {
            target.onDestroy();
        }
    }

    @Override
    public void onStart() {
        for (Target<?> target : Util.getSnapshot(lifecycleListeners)) {
            target.onStart();
        }
    }

    @Override
    public void onStop() {
        for (Target<?> target : Util.getSnapshot(lifecycleListeners)) {
            target.onStop();
        }
    }

}
