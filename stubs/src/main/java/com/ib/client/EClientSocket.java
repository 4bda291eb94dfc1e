package com.ib.client;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the TWS API client socket, talking to the gateway stand-in ({@link Gateway}).
 *
 * Protocol: one message a line, UTF-8, fields separated by tabs, the message name first.
 * Client to gateway:
 *   CONTRACT_DETAILS reqId symbol secType
 * Gateway to client:
 *   NEXT_VALID_ID id                 (once, on connect)
 *   CONTRACT_DETAILS reqId conId symbol secType expiry exchange currency
 *   CONTRACT_DETAILS_END reqId
 *   ERROR id code message
 * An empty field stands for a value that is not set.
 */
public class EClientSocket {
    static final String NEXT_VALID_ID = "NEXT_VALID_ID";
    static final String CONTRACT_DETAILS = "CONTRACT_DETAILS";
    static final String CONTRACT_DETAILS_END = "CONTRACT_DETAILS_END";
    static final String ERROR = "ERROR";

    private final EWrapper wrapper;
    private Socket socket;
    private BufferedReader in;
    private PrintWriter out;
    private volatile boolean connected;

    public EClientSocket(EWrapper wrapper, EReaderSignal signal) {
        this.wrapper = wrapper;
    }

    /**
     * Leaves the client disconnected when the gateway cannot be reached.
     */
    public synchronized void eConnect(String host, int port, int clientId) {
        try {
            socket = new Socket(host, port);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            connected = true;
        } catch (IOException e) {
            connected = false;
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public synchronized void eDisconnect() {
        connected = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Reports error 504 to the wrapper instead when the socket is not connected.
     */
    public synchronized void reqContractDetails(int reqId, Contract contract) {
        if (!connected) {
            wrapper.error(reqId, 504, "Not connected");
            return;
        }
        out.println(String.join("\t", CONTRACT_DETAILS, String.valueOf(reqId), field(contract.symbol()),
                field(contract.secType())));
    }

    private static String field(Object value) {
        return value == null ? "" : value.toString();
    }

    EWrapper wrapper() {
        return wrapper;
    }

    String readMessage() throws IOException {
        return in.readLine();
    }
}
