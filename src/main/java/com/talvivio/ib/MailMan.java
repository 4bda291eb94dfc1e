/*
 * Receive loop for one Erlang mailbox. Each tuple received is parsed into an ErlangRequest and
 * passed to the handler on this same thread, so requests are handled one at a time. Run it on its
 * own thread; shutdown sets the stop flag and closes the mailbox. The deliver methods send either
 * to a given pid or to the default recipient.
 */
package com.talvivio.ib;

import com.ericsson.otp.erlang.OtpErlangException;
import com.ericsson.otp.erlang.OtpErlangExit;
import com.ericsson.otp.erlang.OtpErlangList;
import com.ericsson.otp.erlang.OtpErlangObject;
import com.ericsson.otp.erlang.OtpErlangPid;
import com.ericsson.otp.erlang.OtpErlangTuple;
import com.ericsson.otp.erlang.OtpMbox;
import com.talvivio.ib.model.ErlangRequest;
import com.talvivio.ib.model.RequestType;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class MailMan implements Runnable {
    private static final Logger logger = LogManager.getLogger();
    private OtpMbox mBox;
    private MessageHandler handler;
    private boolean stop;
    /**
     * Set only by the three-argument constructor and null otherwise.
     */
    protected OtpErlangPid defaultRecipient;

    public MailMan(@NotNull OtpMbox mBox, @NotNull MessageHandler handler) {
        this.mBox = mBox;
        this.handler = handler;
    }

    public MailMan(OtpErlangPid defaultRecipient, @NotNull OtpMbox mBox, @NotNull MessageHandler handler) {
        this.defaultRecipient = defaultRecipient;
        this.mBox = mBox;
        this.handler = handler;
    }

    public OtpMbox getMBox() {
        return mBox;
    }

    public OtpErlangPid getDefaultRecipient() {
        return defaultRecipient;
    }

    public void shutdown() {
        stop = true;
        mBox.close();
    }

    public void deliver(OtpErlangPid destination, OtpErlangTuple tuple) {
        mBox.send(destination, tuple);
    }

    public void deliver(OtpErlangTuple tuple) {
        logger.error(tuple);
        mBox.send(defaultRecipient, tuple);
    }

    @Override
    public void run() {
        logger.info(mBox.getName() + "'s mailman ready");
        while (!stop) {
            try {
                OtpErlangObject message = mBox.receive();
                logger.info("received message:" + message);

                if (message instanceof OtpErlangTuple) {
                    handler.handleRequest(processRequest((OtpErlangTuple) message));
                } else {
                    // A non-tuple message is thrown here and caught by the generic catch below, so
                    // it is printed and the loop goes on.
                    throw new OtpErlangException("invalid request:" + message);
                }
            } catch (OtpErlangExit otpErlangExit) {
                // An exit ends this loop for good; the handler decides whether to replace this
                // mailman.
                handler.handleMboxExit(otpErlangExit, this);
                break;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Expects {type, requesterPid[, payloadList]}, with element 0 matched by its text to a
     * RequestType. Wrong element types raise ClassCastException, which run prints before it takes
     * the next message.
     */
    protected ErlangRequest processRequest(OtpErlangTuple tuple) throws OtpErlangException {
        ErlangRequest request = new ErlangRequest();
        request.setRequestType(RequestType.parseRequestType(tuple.elementAt(0).toString()));
        request.setRequester((OtpErlangPid) tuple.elementAt(1));
        if (tuple.elements().length > 2) {
            request.setPayload((OtpErlangList) tuple.elementAt(2));
        }
        return request;
    }
}
