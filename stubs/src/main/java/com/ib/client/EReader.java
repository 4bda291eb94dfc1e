/*
 * Implements Runnable instead of extending Thread like the TWS API EReader, and a read failure
 * ends run() without the wrapper error callback that the library's reader makes.
 */
package com.ib.client;

import java.io.IOException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Stand-in for the TWS API reader: run() queues the gateway's messages until the socket closes,
 * raising the signal for each, then disconnects the client and raises it once
 * more; processMsgs() hands the queued ones to the wrapper.
 */
public class EReader implements Runnable {
    private final EClientSocket client;
    private final EReaderSignal signal;
    private final ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<>();

    public EReader(EClientSocket client, EReaderSignal signal) {
        this.client = client;
        this.signal = signal;
    }

    @Override
    public void run() {
        try {
            for (String line = client.readMessage(); line != null; line = client.readMessage()) {
                queue.add(line);
                signal.issueSignal();
            }
        } catch (IOException ignored) {
            // the socket was closed
        }
        client.eDisconnect();
        signal.issueSignal();
    }

    public void processMsgs() {
        EWrapper wrapper = client.wrapper();
        for (String line = queue.poll(); line != null; line = queue.poll()) {
            String[] f = line.split("\t", -1);
            switch (f[0]) {
                case EClientSocket.NEXT_VALID_ID:
                    wrapper.nextValidId(Integer.parseInt(f[1]));
                    break;
                case EClientSocket.CONTRACT_DETAILS:
                    Contract contract = new Contract();
                    contract.conid(Integer.parseInt(f[2]));
                    contract.symbol(f[3]);
                    contract.secType(f[4].isEmpty() ? null : Types.SecType.valueOf(f[4]));
                    contract.expiry(f[5]);
                    contract.exchange(f[6]);
                    contract.currency(f[7]);
                    wrapper.contractDetails(Integer.parseInt(f[1]), new ContractDetails(contract));
                    break;
                case EClientSocket.CONTRACT_DETAILS_END:
                    wrapper.contractDetailsEnd(Integer.parseInt(f[1]));
                    break;
                case EClientSocket.ERROR:
                    wrapper.error(Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3]);
                    break;
                default:
                    throw new IllegalStateException("unknown message: " + line);
            }
        }
    }
}
