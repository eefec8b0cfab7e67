/*
 * Robolectric test of ConstraintTracker listener handling. It uses a TaskExecutor that queues
 * every posted runnable in a list instead of running it, so state changes reach listeners only
 * when the test runs a queued item. An anonymous subclass supplies the initial state and counts
 * start and stop calls in tracking. The test checks that tracking starts once, that each listener
 * gets the initial state at once, that an unchanged state posts nothing, and that tracking stops
 * only after the last listener is removed.
 */
package constraints;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import androidx.work.impl.constraints.ConstraintListener;
import androidx.work.impl.utils.SerialExecutor;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConstraintTrackerTest {

    private final List<Runnable> queued = new ArrayList<>();
    private int tracking;

    private final TaskExecutor executor = new TaskExecutor() {
        public void postToMainThread(Runnable r) { queued.add(r); }
        public Executor getMainThreadExecutor() { return queued::add; }
        public void executeOnBackgroundThread(Runnable r) { queued.add(r); }
        public SerialExecutor getBackgroundExecutor() { return null; }
    };

    private final ConstraintTracker tracker = new ConstraintTracker(RuntimeEnvironment.getApplication(), executor) {
        public Object getInitialState() { return "initial"; }
        public void startTracking() { tracking++; }
        public void stopTracking() { tracking--; }
    };

    @Test
    public void notifiesListenersOfInitialAndChangedStates() {
        List<Object> first = new ArrayList<>();
        List<Object> second = new ArrayList<>();
        ConstraintListener<Object> a = first::add;
        ConstraintListener<Object> b = second::add;
        tracker.addListener(a);
        tracker.addListener(b);
        // Adding the same listener again must neither restart tracking nor deliver the initial
        // state a second time.
        tracker.addListener(a);
        assertEquals(1, tracking);
        assertEquals(List.of("initial"), first);
        assertEquals(List.of("initial"), second);

        tracker.setState("initial");
        assertEquals(0, queued.size());
        tracker.setState("changed");
        assertEquals(List.of("initial"), first);
        // One queued runnable delivers the change to both listeners.
        queued.remove(0).run();
        assertEquals(List.of("initial", "changed"), first);
        assertEquals(List.of("initial", "changed"), second);

        tracker.removeListener(a);
        assertEquals(1, tracking);
        tracker.removeListener(b);
        assertEquals(0, tracking);
    }
}
