/*
 * Entry point of the Erlang-facing node. main creates a Jinterface node named by the second
 * argument and a mailbox named by the first, served by a MailMan on the shared executor. Each
 * request tuple from that mailbox reaches handleRequest, which logs accounts on and off, reboots
 * the node or shuts it down. connectionMap holds one IBConnection per username, so a second logon
 * for a name is refused until logout removes it. Replies go to the requester pid each request
 * carries.
 */
package com.talvivio.ib;

import com.ericsson.otp.erlang.OtpErlangExit;
import com.ericsson.otp.erlang.OtpErlangList;
import com.ericsson.otp.erlang.OtpErlangObject;
import com.ericsson.otp.erlang.OtpErlangTuple;
import com.ericsson.otp.erlang.OtpMbox;
import com.ericsson.otp.erlang.OtpNode;
import com.talvivio.ib.exception.IBException;
import com.talvivio.ib.model.ErlangRequest;
import com.talvivio.ib.model.GenConstants;
import com.talvivio.ib.model.RequestType;
import com.talvivio.service.ServiceFacade;
import com.talvivio.util.DataTypeTransformer;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IBNode implements MessageHandler {
    private static final Logger logger = LogManager.getLogger();
    private OtpNode node;
    private MailMan mailMan;
    private Map<String, IBConnection> connectionMap;

    private IBNode(String processName, String nodeName) throws Exception {
        // If any step fails, the node is closed before the exception is rethrown to main.
        try {
            node = new OtpNode(nodeName);
            connectionMap = new HashMap<>();
            deployMailBox(processName);
            System.out.println("IB NODE ON!");
        } catch (Exception e) {
            if (node != null) node.close();
            throw e;
        }
    }

    private void deployMailBox(String processName) {
        OtpMbox mailBox = node.createMbox(processName);
        mailMan = new MailMan(mailBox, this);
        ServiceFacade.getServiceFacade().submit(mailMan);
    }

    @Override
    public void handleMboxExit(OtpErlangExit exit, MailMan mailMan) {
        logger.error("mBox exit:" + mailMan.getMBox().getName(), exit);
        String processName = mailMan.getMBox().getName();
        // Closes the old mailbox to free its name, then redeploys under that name so senders can
        // keep using it.
        mailMan.shutdown();
        deployMailBox(processName);
    }

    @Override
    public void handleRequest(ErlangRequest request) {
        switch (request.getRequestType()) {
            case IB_ACCOUNT_LOGON:
                ibLogon(request);
                break;
            case IB_ACCOUNT_LOGOUT:
                ibLogout(request);
                break;
            case IB_NODE_STATUS:
                // Status requests get no reply.
                break;
            case IB_NODE_REBOOT:
                // 程序重启与自动关闭不同
                logger.info("now rebooting");
                String nodeName = node.node();
                String processName = mailMan.getMBox().getName();
                // close() also shuts down every account connection and empties the map, so after a
                // reboot each account must log on again.
                close();
                try {
                    // The node is recreated under its old node name and mailbox name, and the
                    // success reply goes out through the new mailbox.
                    node = new OtpNode(nodeName);
                    deployMailBox(processName);
                    OtpErlangTuple tuple = new OtpErlangTuple(new OtpErlangObject[]
                            {RequestType.IB_NODE_REBOOT.toErlangObject(), GenConstants.SUCCESS.toErlangObject()});
                    mailMan.deliver(request.getRequester(), tuple);
                } catch (IOException e) {
                    // redeployment failed
                    logger.fatal("", e);
                    // If the node or mailbox cannot be recreated, the process exits with status 1.
                    System.exit(1);
                }
                break;
            case IB_NODE_SHUTDOWN:
                close();
                System.exit(0);
                break;
            default:
                logger.info("received message:" + request.getPayload());
        }
    }

    private void close() {
        // The node's own mailbox and the node close first; then each connection's gateway is shut
        // down and the map is emptied.
        mailMan.shutdown();
        node.close();
        for (IBConnection connection : connectionMap.values()) {
            connection.shutdown();
        }
        connectionMap.clear();
    }

    /**
     * synchronized so the duplicate check and the put act as one step. The payload is [username,
     * password, logonType, processName]. The connection, including its 12-second logon wait, is
     * built on the mailman's thread, so no other request on this mailbox is read meanwhile.
     * Success replies {IB_ACCOUNT_LOGON, SUCCESS}; any failure replies {IB_ACCOUNT_LOGON, message
     * binary}.
     */
    private synchronized void ibLogon(ErlangRequest request) {
        try {
            OtpErlangList payload = request.getPayload();
            String username = DataTypeTransformer.getString(payload.elementAt(0));
            String password = DataTypeTransformer.getString(payload.elementAt(1));
            String logonType = DataTypeTransformer.getString(payload.elementAt(2));
            String processName = DataTypeTransformer.getString(payload.elementAt(3));
            if (connectionMap.get(username) != null) {
                throw new IBException("already logon:" + username);
            }
            // Each connection attaches to a gateway on localhost, and the logon requester becomes
            // its default recipient.
            IBConnection connection = new IBConnection(request.getRequester(), this.node, processName, "localhost", username, password, logonType);
            connectionMap.put(username, connection);
            mailMan.deliver(request.getRequester(), new OtpErlangTuple(new OtpErlangObject[]
                    {RequestType.IB_ACCOUNT_LOGON.toErlangObject(), GenConstants.SUCCESS.toErlangObject()}));
        } catch (Exception e) {
            logger.error("error logon", e);
            mailMan.deliver(request.getRequester(), new OtpErlangTuple(new OtpErlangObject[]
                    {RequestType.IB_ACCOUNT_LOGON.toErlangObject(), DataTypeTransformer.getErlangBinary(e.getMessage())}));
        }
    }

    private synchronized void ibLogout(ErlangRequest request) {
        try {
            OtpErlangList payload = request.getPayload();
            String username = DataTypeTransformer.getString(payload.elementAt(0));
            IBConnection connection = connectionMap.get(username);
            // An unknown username is reported as a failure reply carrying the message text.
            if (connection == null) {
                throw new IBException("already logout:" + username);
            }
            connection.shutdown();
            connectionMap.remove(username);
            mailMan.deliver(request.getRequester(), new OtpErlangTuple(new OtpErlangObject[]
                    {RequestType.IB_ACCOUNT_LOGOUT.toErlangObject(), GenConstants.SUCCESS.toErlangObject()}));
        } catch (Exception e) {
            logger.error("error logout", e);
            // Failure replies here have three elements, {IB_ACCOUNT_LOGOUT, FAILURE, message},
            // unlike the two-element logon failure.
            mailMan.deliver(request.getRequester(), new OtpErlangTuple(new OtpErlangObject[]
                    {RequestType.IB_ACCOUNT_LOGOUT.toErlangObject(), GenConstants.FAILURE.toErlangObject(), DataTypeTransformer.getErlangBinary(e.getMessage())}));
        }
    }

    public static void main(String[] args) {
        try {
            // args[0] is the mailbox name and args[1] the node name. main returns once setup is
            // done, and requests are then served on executor threads.
            logger.info(args[0] + args[1]);
            new IBNode(args[0], args[1]);
            logger.warn("now logout ");
        } catch (Exception e) {
            logger.error("ib node set up failed", e);
            System.out.println("IB NODE FAILED!");
        }
    }
}
