package com.ib.client;

/**
 * Stand-in for the TWS API reader signal: the reader raises it when messages are queued.
 */
public interface EReaderSignal {
    void issueSignal();

    void waitForSignal();
}
