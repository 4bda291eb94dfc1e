/*
 * Parses requests sent to one account connection's mailbox. Unlike the base parser, it reads the
 * second tuple element as an integer request id rather than a sender pid. The requester therefore
 * stays unset, and only the default recipient given at construction identifies the Erlang side. An
 * optional third element is the payload list.
 */
package com.talvivio.ib;

import com.ericsson.otp.erlang.OtpErlangException;
import com.ericsson.otp.erlang.OtpErlangList;
import com.ericsson.otp.erlang.OtpErlangPid;
import com.ericsson.otp.erlang.OtpErlangTuple;
import com.ericsson.otp.erlang.OtpMbox;
import com.talvivio.ib.model.ErlangRequest;
import com.talvivio.ib.model.RequestType;
import com.talvivio.util.DataTypeTransformer;

import org.jetbrains.annotations.NotNull;

public class IBConnectionMailMan extends MailMan {

    public IBConnectionMailMan(OtpErlangPid defaultRecipient, @NotNull OtpMbox mBox, @NotNull MessageHandler handler) {
        super(defaultRecipient, mBox, handler);
    }

    @Override
    protected ErlangRequest processRequest(OtpErlangTuple tuple) throws OtpErlangException {
        ErlangRequest request = new ErlangRequest();
        request.setRequestType(RequestType.parseRequestType(tuple.elementAt(0).toString()));
        request.setReqId(DataTypeTransformer.getInt(tuple.elementAt(1)));
        if (tuple.elements().length > 2) {
            request.setPayload((OtpErlangList) tuple.elementAt(2));
        }
        return request;
    }
}
