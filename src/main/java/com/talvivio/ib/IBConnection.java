/*
 * Starts one gateway process for an account, connects to its API socket and links it to Erlang
 * through a dedicated mailbox. The constructor launches bin/command.sh on a free port and lets a
 * monitor thread scan the script's output for a logon marker. After waiting 12 seconds it records
 * the gateway pid as the script's child. establishConnection puts a mailman, the socket and a
 * reader loop on the shared executor, and status lets disconnect and reconnect skip work already
 * done. Requests on the mailbox reach handleRequest, which turns them into socket calls; shutdown
 * disconnects and kills the gateway pid.
 */
package com.talvivio.ib;

import com.ericsson.otp.erlang.OtpErlangBinary;
import com.ericsson.otp.erlang.OtpErlangExit;
import com.ericsson.otp.erlang.OtpErlangList;
import com.ericsson.otp.erlang.OtpErlangPid;
import com.ericsson.otp.erlang.OtpNode;
import com.ib.client.Contract;
import com.ib.client.EClientSocket;
import com.ib.client.EJavaSignal;
import com.ib.client.EReader;
import com.ib.client.EReaderSignal;
import com.ib.client.Types;
import com.talvivio.ib.exception.IBConnectionExceptionHandler;
import com.talvivio.ib.exception.IBException;
import com.talvivio.ib.model.ErlangRequest;
import com.talvivio.ib.model.Status;
import com.talvivio.service.ServiceFacade;
import com.talvivio.util.DataTypeTransformer;
import com.talvivio.util.SystemUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class IBConnection implements MessageHandler {
    private static final Logger logger = LogManager.getLogger();
    private IBConnectionMailMan mailMan;
    private String processName;
    private EClientSocket socket;
    private OtpNode node;
    private Status status;
    private String host;
    private int port;
    private String ibGatewayPid;
    /**
     * Written by the monitor thread and read by the constructor's thread, hence volatile.
     */
    private volatile boolean logonSuccess;

    public IBConnection(OtpErlangPid defaultRecipient, @NotNull OtpNode node, @NotNull String processName, @NotNull String host, @NotNull String username, @NotNull String password, String logonType) throws IBException {
        ServiceFacade facade = ServiceFacade.getServiceFacade();
        Process gateway = null;
        try {
            this.port = facade.getAvailablePort();
            this.host = host;
            this.processName = processName;
            ProcessBuilder processBuilder = new ProcessBuilder("bin/command.sh", username,
                    password, String.valueOf(port), logonType);
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();
            gateway = process;
            // The monitor must start before the wait, so the script's output is drained and the
            // marker line can set logonSuccess.
            facade.submit(new IBControllerMonitor(process.getInputStream()));
            //noinspection ConstantConditions
            logonSuccess = false;
            // give the gateway time to log on; the monitor sets logonSuccess when it sees the marker line
            Thread.sleep(12000);
            if (!logonSuccess) {
                throw new IBException("Ibgateway logon failed, please checkout the logfiles");
            }
            // the gateway runs as a child of the launcher script
            //noinspection Duplicates
            ProcessBuilder p = new ProcessBuilder("pgrep", "-P",
                    String.valueOf(SystemUtil.getPidOfProcess(process)));
            // pgrep -P lists the children of the script's pid, and only the first line is kept. It
            // is null when there is no child, and shutdown then logs an error instead of killing.
            process = p.start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                ibGatewayPid = reader.readLine();
            }
            logger.info("ib gateway established, pid:" + ibGatewayPid + "， listen on port:" + port);
        } catch (Exception e) {
            // Any failure here, including the sleep being interrupted, reaches the caller as
            // IBException. In that case the socket is never opened and the processes the launcher
            // started are ended.
            if (gateway != null) {
                // descendants() covers the gateway running under the script but not the script
                // process itself.
                gateway.descendants().forEach(ProcessHandle::destroyForcibly);
            }
            throw new IBException(e);
        }
        this.node = node;
        try {
            establishConnection(defaultRecipient, node, processName, port);
        } catch (IBException e) {
            // shutdown also kills the gateway pid found above, so a failed socket connect does not
            // keep its gateway running.
            shutdown();
            throw e;
        }
    }

    private void establishConnection(OtpErlangPid defaultRecipient, @NotNull OtpNode node, @NotNull String processName, int port) throws IBException {
        // The mailbox is registered under processName, so every reconnect registers that same name
        // again.
        mailMan = new IBConnectionMailMan(defaultRecipient, node.createMbox(processName), this);
        EReaderSignal signal = new EJavaSignal();
        socket = new EClientSocket(new IBWrapper(mailMan, new IBConnectionExceptionHandler(this)), signal);
        this.port = port;
        // Success is judged afterwards by isConnected(), not by an exception from this call.
        socket.eConnect(host, port, 1);
        //noinspection Duplicates
        if (socket.isConnected()) {
            final EReader reader = new EReader(socket, signal);
            ServiceFacade.getServiceFacade().submit(reader);
            // This loop waits for the signal the reader raises, then has processMsgs dispatch what
            // was read. It runs until the socket is no longer connected, and an error in one batch
            // is only logged.
            ServiceFacade.getServiceFacade().submit(() -> {
                while (socket.isConnected()) {
                    signal.waitForSignal();
                    try {
                        reader.processMsgs();
                    } catch (Exception e) {
                        logger.error("read message error", e);
                    }
                }
            });
            ServiceFacade.getServiceFacade().submit(mailMan);
            status = Status.CONNECTED;
            logger.info("IBConnection established:" + mailMan.getMBox().getName());
        } else {
            status = Status.DISCONNECTED;
            // The mailman was never submitted, so only its mailbox needs closing before the
            // failure is thrown.
            mailMan.shutdown();
            throw new IBException("connection can't be established, host:" + host + " port:" + port);
        }
    }

    /**
     * Does nothing once DISCONNECTED, so repeated calls, including the one inside shutdown, close
     * the mailbox and socket only once.
     */
    public synchronized void disconnect() {
        if (status != Status.DISCONNECTED) {
            mailMan.shutdown();
            if (socket != null) {
                socket.eDisconnect();
            }

            status = Status.DISCONNECTED;
        }
    }

    /**
     * Does nothing while CONNECTED. Otherwise it builds a new mailman and socket on the stored
     * port and keeps the previous mailman's default recipient.
     */
    public synchronized void reconnect() throws IBException {
        if (status == Status.CONNECTED) {
            logger.info("connection already established");
            return;
        }
        status = Status.CONNECTING;
        establishConnection(mailMan.getDefaultRecipient(), node, processName, port);
    }

    /**
     * Same as reconnect(), but on newPort, which establishConnection stores for later reconnects.
     */
    public synchronized void reconnect(int newPort) throws IBException {
        if (status == Status.CONNECTED) {
            logger.info("connection already established");
            return;
        }
        status = Status.CONNECTING;
        establishConnection(mailMan.getDefaultRecipient(), node, processName, newPort);
    }

    public synchronized void shutdown() {
        disconnect();
        // If ibGatewayPid is null, start() throws NullPointerException, which is logged the same
        // way as an IOException.
        ProcessBuilder processBuilder = new ProcessBuilder("kill", "-9", ibGatewayPid);
        processBuilder.redirectErrorStream(true);
        try {
            processBuilder.start();
        } catch (IOException | NullPointerException e) {
            logger.error("failed to close ibGateway pid:" + ibGatewayPid, e);
        }
    }

    @Override
    public void handleMboxExit(OtpErlangExit exit, MailMan mailMan) {
        mailMan.shutdown();
        // The replacement keeps the same default recipient and mailbox name, so the Erlang side
        // can keep addressing this connection.
        this.mailMan = new IBConnectionMailMan(mailMan.getDefaultRecipient(), this.node.createMbox(processName), this);
        ServiceFacade.getServiceFacade().submit(this.mailMan);
    }

    @Override
    public void handleRequest(ErlangRequest request) {
        switch (request.getRequestType()) {
            // The first payload element is read as the futures symbol, and the reqId from the
            // tuple goes with the request.
            case IB_CONTRACT_DETAIL:
                OtpErlangList payload = request.getPayload();
                try {
                    int reqId = request.getReqId();
                    String contractSymbol = DataTypeTransformer.getString(payload.elementAt(0));

                    Contract contract = new Contract();
                    contract.secType(Types.SecType.FUT);
                    contract.symbol(contractSymbol);
                    socket.reqContractDetails(reqId, contract);
                } catch (Exception e) {
                    logger.error("request contract detail failed, message:" + payload, e);
                }
        }
        logger.info("receive request:" + request.getPayload());
    }

    /**
     * Runs on the executor and reads the launcher's merged output until end of stream or a read
     * error.
     */
    private class IBControllerMonitor implements Runnable {
        private InputStream inputStream;
        private boolean stop;

        public IBControllerMonitor(InputStream inputStream) {
            this.inputStream = inputStream;
        }

        @Override
        public void run() {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                while (!stop) {
                    String line = reader.readLine();
                    if (line == null) {
                        logger.warn("eof or connection lost, ibgateway may be down.");
                        stop = true;
                        continue;
                    }
                    // This marker is the only logon signal the constructor checks.
                    if (line.contains("configured to bypass API orders")) {
                        logonSuccess = true;
                    }
                    logger.info(line);
                }
            } catch (Exception e) {
                logger.error("ibgateway process monitor failed", e);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        OtpErlangBinary bin = new OtpErlangBinary("CL".getBytes(StandardCharsets.UTF_8));
        String result = DataTypeTransformer.getString(bin);
        System.out.println(result);
    }
}
