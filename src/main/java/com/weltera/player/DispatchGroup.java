package com.weltera.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts pieces of work in flight: each enter() is matched by a leave(). A Runnable given to
 * notify() runs once every entered piece has left (at once when none is in flight).
 */
public class DispatchGroup {
    private int count = 0;
    private final List<Runnable> waiting = new ArrayList<>();

    public synchronized void enter() {
        count++;
    }

    public void leave() {
        // Waiting runnables run outside the lock, on the thread calling leave(), so they may call
        // enter() or notify() without deadlock.
        List<Runnable> ready = new ArrayList<>();
        synchronized (this) {
            count--;
            if (count <= 0) {
                // A leave() with nothing entered clamps the count at zero.
                count = 0;
                ready.addAll(waiting);
                waiting.clear();
            }
        }
        for (Runnable runnable : ready) {
            runnable.run();
        }
    }

    public void notify(Runnable runnable) {
        synchronized (this) {
            if (count > 0) {
                waiting.add(runnable);
                return;
            }
        }
        // With nothing in flight the runnable runs at once, on the caller's thread.
        runnable.run();
    }
}
