/*
 * Runs an optional one-time task, then repeats an optional continuous task until stopWorking() is
 * called. After each iteration it sleeps sleepTime milliseconds and then blocks while paused. The
 * loop's wait and pauseWorking()/resumeWorking() coordinate through pauseLock, and the fluent
 * setters configure the thread before start().
 */
package com.telvomex.studio.util;

public final class PausableThread extends Thread {

    private final Object pauseLock = new Object();
    private volatile boolean paused = false;
    private volatile boolean stopped = false;
    /**
     * Zero or negative means no sleep between iterations.
     */
    private int sleepTime = 0;
    private Runnable runOnceTask;
    private Runnable runContinuouslyTask;

    public PausableThread() {
        super();
    }

    public PausableThread(String name) {
        super(name);
    }

    public PausableThread setSleepTime(int millis) {
        this.sleepTime = millis;
        return this;
    }

    public PausableThread setRunOneTimeTask(Runnable task) {
        this.runOnceTask = task;
        return this;
    }

    public PausableThread setRunContinuousTask(Runnable task) {
        this.runContinuouslyTask = task;
        return this;
    }

    @Override
    public void run() {
        DbLog.i(getName(), "Started thread " + getName());

        // Runs before the loop, so the continuous task starts only after it returns.
        if (runOnceTask != null) {
            runOnceTask.run();
        }

        if (runContinuouslyTask != null) {
            // A stop requested mid-iteration takes effect only after the current run, sleep and
            // any pause have finished.
            while (!this.stopped) {
                runContinuouslyTask.run();

                sleepIfNeeded();
                pauseIfNeeded();
            }
        }

        // Cleared so isPaused() reports false after the thread ends, even if it was stopped while
        // paused.
        paused = false;
        DbLog.i(getName(), "Stopped thread " + getName());
    }

    private void sleepIfNeeded() {
        if (sleepTime > 0) {
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                DbLog.i(getName(), "Interruped sleeping thread " + getName());
            }
        }
    }

    private void pauseIfNeeded() {
        // The paused flag is checked inside the synchronized block so that
        // a notifyAll() from resumeWorking() cannot be missed.
        synchronized (pauseLock) {
            // Rechecked after each wake-up, since wait() can return without a notifyAll().
            while (paused) {
                DbLog.i(getName(), "Paused thread " + getName());
                try {
                    // this call puts the thread in wait mode and
                    // relinquishes the lock
                    pauseLock.wait();
                } catch (InterruptedException ignored) {
                }
                DbLog.i(getName(), "Returning from pause: " + getName());
            }
        }
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * The worker blocks only when it next reaches pauseIfNeeded(), after its current iteration.
     */
    public void pauseWorking() {
        synchronized (pauseLock) {
            paused = true;
        }
    }

    public void resumeWorking() {
        synchronized (pauseLock) {
            paused = false;
            // unpause the thread and tell it
            pauseLock.notifyAll();
        }
    }

    public void stopWorking() {
        this.stopped = true;
        // just in case - make sure its working to stop
        resumeWorking();
    }
}
