package com.ib.client;

/**
 * Stand-in for the TWS API signal: waitForSignal() blocks until issueSignal() has been called.
 */
public class EJavaSignal implements EReaderSignal {
    private boolean raised;

    @Override
    public synchronized void issueSignal() {
        raised = true;
        notifyAll();
    }

    @Override
    public synchronized void waitForSignal() {
        try {
            while (!raised) {
                wait();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        raised = false;
    }
}
