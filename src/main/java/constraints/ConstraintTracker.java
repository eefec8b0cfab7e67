/*
 * Shares one tracked value among listeners: the first listener added triggers getInitialState and
 * startTracking, and removing the last triggers stopTracking. Subclasses call setState with new
 * values. Listener and state changes happen under one lock, while change notices run later on the
 * main thread executor.
 */
package constraints;

import android.content.Context;

import androidx.work.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import androidx.work.impl.constraints.ConstraintListener;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

// Tracks a state and notifies the registered listeners on the executor whenever it changes.
public abstract class ConstraintTracker {

    private static final String TAG = Logger.tagWithPrefix("ConstraintTracker");
    protected final Context appContext;
    protected final TaskExecutor taskExecutor;
    /**
     * Package-private and read by the posted task when it runs, so listeners receive the value
     * current at that moment.
     */
    Object currentState;
    private final Object lock = new Object();
    /**
     * A LinkedHashSet keeps listeners in insertion order and drops duplicates.
     */
    private final Set listeners = new LinkedHashSet();

    ConstraintTracker(Context context, TaskExecutor taskExecutor) {
        this.appContext = context.getApplicationContext();
        this.taskExecutor = taskExecutor;
    }

    public void addListener(ConstraintListener listener) {
        synchronized (this.lock) {
            // Adding a listener already present does nothing, with no callback.
            if (this.listeners.add(listener)) {
                if (this.listeners.size() == 1) {
                    this.currentState = this.getInitialState();
                    Logger.get().debug(TAG, String.format("%s: initial state = %s", this.getClass().getSimpleName(), this.currentState));
                    this.startTracking();
                }

                // Each new listener gets the current value at once, on the caller's thread and
                // under the lock.
                listener.onConstraintChanged(this.currentState);
            }

        }
    }

    public abstract Object getInitialState();

    public void removeListener(ConstraintListener listener) {
        synchronized (this.lock) {
            // Removing an unknown listener changes nothing.
            if (this.listeners.remove(listener) && this.listeners.isEmpty()) {
                this.stopTracking();
            }

        }
    }

    public void setState(Object newState) {

        synchronized (this.lock) {
            Object previousState = this.currentState;
            // Equal values are skipped: a previous Boolean.TRUE and a new Boolean.TRUE send no
            // notice, while null to any value does.
            if (previousState != newState && (previousState == null || !previousState.equals(newState))) {
                this.currentState = newState;
                // The snapshot fixes which listeners this notice reaches, whatever changes before
                // the task runs.
                final List listenersCopy = new ArrayList(this.listeners);
                this.taskExecutor.getMainThreadExecutor().execute(new Runnable() {
                    public void run() {
                        Iterator iterator = listenersCopy.iterator();

                        while (iterator.hasNext()) {
                            ConstraintListener listener = (ConstraintListener) iterator.next();
                            listener.onConstraintChanged(ConstraintTracker.this.currentState);
                        }

                    }
                });
            }

        }
    }

    public abstract void startTracking();

    public abstract void stopTracking();
}
