/*
 * Tests that call the app's Glide-side pieces directly, in the order Glide's engine calls them:
 * resources, a transformation, a converter, a buffer rewinder, a request tracker and a lifecycle
 * registry. FakeRequest keeps only its running and cleared flags. This lets the tracker's pause
 * and resume be observed from outside without loading anything.
 */
package lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.buffer.ByteArrayResource;
import app.buffer.ByteBufferRewinder;
import app.imagedecode.SimpleResource;
import app.imagedecode.UnitTransformation;

import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.request.Request;

import convert.ValueConverter;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import request.RequestTracker;

/**
 * The Glide pieces kept in the app, called as Glide's engine calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class GlidePiecesTest {

    @Test
    public void resourcesReportTheirSizeAndValue() {
        ByteArrayResource bytes = new ByteArrayResource(new byte[]{1, 2, 3});
        // The size reported is the byte array's length, 3.
        assertEquals(3, bytes.getSize());
        assertEquals(byte[].class, bytes.getResourceClass());
        bytes.recycle();

        SimpleResource<String> text = new SimpleResource<>("value");
        assertSame("value", text.get());
        // A SimpleResource reports size 1 whatever value it holds.
        assertEquals(1, text.getSize());

        Resource<String> same = UnitTransformation.<String>getInstance()
                .transform(RuntimeEnvironment.getApplication(), text, 10, 10);
        // The unit transformation returns the very resource it was given, ignoring the 10x10 size.
        assertSame(text, same);
        assertSame("value", ValueConverter.convert(text).get());
    }

    @Test
    public void aRewinderHandsTheBufferBackFromItsStart() {
        ByteBuffer buffer = ByteBuffer.wrap(new byte[]{5, 6, 7});
        ByteBufferRewinder rewinder = (ByteBufferRewinder) new ByteBufferRewinder.Factory().build(buffer);
        // Two reads move the buffer's position to 2. rewindAndGet must return it at position 0.
        buffer.get();
        buffer.get();
        assertEquals(0, rewinder.rewindAndGet().position());
    }

    @Test
    public void aPausedTrackerHoldsRequestsAndResumesThem() {
        RequestTracker tracker = new RequestTracker();
        FakeRequest running = new FakeRequest();
        // On an unpaused tracker, runRequest begins the request at once.
        tracker.runRequest(running);
        assertTrue(running.isRunning());

        tracker.pauseRunningRequests();
        assertFalse(running.isRunning());
        FakeRequest later = new FakeRequest();
        // While paused, a new request is held and not begun until resumeRequests.
        tracker.runRequest(later);
        assertFalse(later.isRunning());

        tracker.resumeRequests();
        // Resuming begins both the paused request and the one held back.
        assertTrue(running.isRunning());
        assertTrue(later.isRunning());
    }

    @Test
    public void theRegistryPassesTheLifecycleToItsTargets() {
        request.LifecycleListenerRegistry registry = new request.LifecycleListenerRegistry();
        // The builder records the callbacks in order, so the assertion checks sequence as well as
        // arrival.
        final StringBuilder events = new StringBuilder();
        com.bumptech.glide.request.target.CustomTarget<Object> target = new com.bumptech.glide.request.target.CustomTarget<Object>() {
            public void onResourceReady(Object resource, com.bumptech.glide.request.transition.Transition<? super Object> t) { }
            public void onLoadCleared(android.graphics.drawable.Drawable placeholder) { }
            public void onStart() { events.append("start "); }
            public void onStop() { events.append("stop"); }
        };
        registry.addListener(target);
        registry.onStart();
        registry.onStop();
        assertEquals("start stop", events.toString());
        registry.clearListeners();
        assertTrue(registry.getLifecycleListeners().isEmpty());
    }

    /** A request that only keeps its state. */
    private static class FakeRequest implements Request {
        private boolean running;
        private boolean cleared;

        /**
         * begin resets cleared, so a cleared request that is restarted reads as running again.
         */
        public void begin() { running = true; cleared = false; }
        public void clear() { running = false; cleared = true; }
        /**
         * pause stops the request without marking it cleared, unlike clear.
         */
        public void pause() { running = false; }
        public boolean isRunning() { return running; }
        public boolean isComplete() { return false; }
        public boolean isCleared() { return cleared; }
        public boolean isAnyResourceSet() { return false; }
        /**
         * Equivalence is by identity, so two FakeRequests never count as the same request.
         */
        public boolean isEquivalentTo(Request other) { return other == this; }
    }
}
