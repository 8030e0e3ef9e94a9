/*
 * Server stand-in: not the platform's server. A hold a test puts on a running stand-in job (an
 * upload's pieces, the pixel compare's page pairs, a preview's re-creation, a file status
 * request), so that it pauses, resumes, cancels or watches the job while the job is provably
 * running: the job's steps wait here until the test lets them go. Off by default: every step
 * goes on at once.
 */
package com.galvovex.cloudplatform.stub.server;

public class Hold {

    /** The steps still let through before the hold; -1 while it is off. */
    private int through = -1;
    private int held;

    /** Puts the hold on after the given number of steps more (0: from the next step on). */
    public synchronized void after(int steps) {
        through = steps;
        notifyAll();
    }

    /** Takes the hold off: the held steps and all later ones go on. */
    public synchronized void off() {
        through = -1;
        notifyAll();
    }

    /** The steps held now. */
    public synchronized int held() {
        return held;
    }

    /** One step of the job: goes on at once, or waits while the hold is on. */
    synchronized void step() {
        held++;
        try {
            while (through == 0) {
                wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            held--;
        }
        if (through > 0) {
            through--;
        }
    }
}
