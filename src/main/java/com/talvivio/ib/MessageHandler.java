/*
 * Callbacks a MailMan calls: handleRequest for each parsed request and handleMboxExit when its
 * mailbox exits; the tuple and list hooks default to doing nothing.
 */
package com.talvivio.ib;

import com.ericsson.otp.erlang.OtpErlangExit;
import com.ericsson.otp.erlang.OtpErlangTuple;
import com.talvivio.ib.model.ErlangRequest;

public interface MessageHandler {

    default void handleTuple(OtpErlangTuple tuple) { }

    default void handleList(OtpErlangTuple list) {}

    void handleMboxExit(OtpErlangExit exit, MailMan mailMan);

    void handleRequest(ErlangRequest request);
}
