/*
 * Checks how MailMan.processRequest splits a tuple into an ErlangRequest. The first atom names the
 * RequestType. The second element is a requester pid for MailMan but an integer request id for
 * IBConnectionMailMan, and an optional third element is the payload. Only processRequest is used,
 * so the other constructor arguments are null.
 */
package com.talvivio.ib;

import com.ericsson.otp.erlang.OtpErlangAtom;
import com.ericsson.otp.erlang.OtpErlangInt;
import com.ericsson.otp.erlang.OtpErlangList;
import com.ericsson.otp.erlang.OtpErlangObject;
import com.ericsson.otp.erlang.OtpErlangPid;
import com.ericsson.otp.erlang.OtpErlangTuple;
import com.talvivio.ib.model.ErlangRequest;
import com.talvivio.ib.model.RequestType;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class MailManTest {
    private final OtpErlangPid pid = new OtpErlangPid("erl@host", 1, 0, 0);
    private final OtpErlangList payload = new OtpErlangList(new OtpErlangAtom("es"));

    private static OtpErlangTuple tuple(OtpErlangObject... elements) {
        return new OtpErlangTuple(elements);
    }

    @Test
    void nodeRequestsCarryTheRequesterPid() throws Exception {
        MailMan mailMan = new MailMan(null, null);
        ErlangRequest request = mailMan.processRequest(tuple(new OtpErlangAtom("ib_account_logon"), pid, payload));
        assertEquals(RequestType.IB_ACCOUNT_LOGON, request.getRequestType());
        assertEquals(pid, request.getRequester());
        assertEquals(payload, request.getPayload());
        // A two-element tuple gives a null payload, not an error.
        assertNull(mailMan.processRequest(tuple(new OtpErlangAtom("ib_node_reboot"), pid)).getPayload());
        // An atom that names no RequestType is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> mailMan.processRequest(tuple(new OtpErlangAtom("ib_unknown"), pid)));
        // The second element is cast to a pid, not checked, so an int fails with
        // ClassCastException.
        assertThrows(ClassCastException.class, () -> mailMan.processRequest(tuple(new OtpErlangAtom("ib_node_reboot"), new OtpErlangInt(7))));
    }

    @Test
    void accountRequestsCarryTheRequestId() throws Exception {
        MailMan mailMan = new IBConnectionMailMan(pid, null, null);
        ErlangRequest request = mailMan.processRequest(tuple(new OtpErlangAtom("ib_contract_detail"), new OtpErlangInt(7), payload));
        assertEquals(RequestType.IB_CONTRACT_DETAIL, request.getRequestType());
        assertEquals(7, request.getReqId());
        // Account requests keep the id but leave the requester null.
        assertNull(request.getRequester());
        assertEquals(payload, request.getPayload());
    }
}
