package request;

import androidx.annotation.NonNull;

import target.LifecycleTarget;
import util.CollectionUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Forwards lifecycle callbacks to LifecycleTarget listeners that are held weakly.
 */
public final class LifecycleListenerRegistry implements LifecycleListener {

    /**
     * Weak keys let a listener drop out once nothing else references it, with no need to call
     * removeListener.
     */
    private final Set<LifecycleTarget<?>> lifecycleListeners = Collections.newSetFromMap(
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
    public List<LifecycleTarget<?>> getLifecycleListeners() {
        // Returns a copy, so callers cannot change the registry through it.
        return CollectionUtils.getSnapshot(lifecycleListeners);
    }

    public void addListener(@NonNull LifecycleTarget<?> target) {
        lifecycleListeners.add(target);
    }

    public void removeListener(@NonNull LifecycleTarget<?> target) {
        lifecycleListeners.remove(target);
    }

    @Override
    public void onDestroy() {
        // Iterating a snapshot lets a listener add or remove listeners inside its own callback.
        for (LifecycleTarget<?> target : CollectionUtils.getSnapshot(lifecycleListeners)) {
            target.onDestroy();
        }
    }

    @Override
    public void onStart() {
        for (LifecycleTarget<?> target : CollectionUtils.getSnapshot(lifecycleListeners)) {
            target.onStart();
        }
    }

    @Override
    public void onStop() {
        for (LifecycleTarget<?> target : CollectionUtils.getSnapshot(lifecycleListeners)) {
            target.onStop();
        }
    }

}
