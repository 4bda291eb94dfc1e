/*
 * Turns each TWS API callback into one Erlang tuple, opened by a RequestType's Erlang form, and
 * hands it to the mailMan given at construction. The exception handler decides whether an error
 * goes out as a notice or as an error tuple, by throwing IBNotificationException or not.
 */
package com.talvivio.ib;

import com.ericsson.otp.erlang.OtpErlangInt;
import com.ericsson.otp.erlang.OtpErlangList;
import com.ericsson.otp.erlang.OtpErlangObject;
import com.ericsson.otp.erlang.OtpErlangTuple;
import com.ib.client.Contract;
import com.ib.client.ContractDetails;
import com.ib.client.EWrapper;
import com.talvivio.ib.exception.IBConnectionExceptionHandler;
import com.talvivio.ib.exception.IBNotificationException;
import com.talvivio.ib.model.RequestType;
import com.talvivio.util.DataTypeTransformer;

import org.jetbrains.annotations.NotNull;

/**
 * Sends what the API reports to the account's Erlang recipient through mailMan. Errors go through
 * the exception handler first.
 */
public class IBWrapper implements EWrapper {
    private IBConnectionMailMan mailMan;
    private IBConnectionExceptionHandler exceptionHandler;

    public IBWrapper(@NotNull IBConnectionMailMan mailMan, @NotNull IBConnectionExceptionHandler exceptionHandler) {
        this.mailMan = mailMan;
        this.exceptionHandler = exceptionHandler;
    }

    @Override
    public void nextValidId(int orderId) {
        send(RequestType.IB_NEXT_VALID_ID.toErlangObject(), new OtpErlangInt(orderId));
    }

    /**
     * Sends {ib_contract_detail, ReqId, [ConId, Symbol, Expiry, Exchange, Currency]}.
     */
    @Override
    public void contractDetails(int reqId, ContractDetails contractDetails) {
        Contract contract = contractDetails.contract();
        // Only these five fields go out, in this order, and secType is left out; for example conId
        // 100101 for ES gives [100101,<<"ES">>,<<"20270319">>,<<"CME">>,<<"USD">>].
        OtpErlangList detail = new OtpErlangList(new OtpErlangObject[]{new OtpErlangInt(contract.conid()),
                DataTypeTransformer.getErlangBinary(contract.symbol()),
                DataTypeTransformer.getErlangBinary(contract.expiry()),
                DataTypeTransformer.getErlangBinary(contract.exchange()),
                DataTypeTransformer.getErlangBinary(contract.currency())});
        send(RequestType.IB_CONTRACT_DETAIL.toErlangObject(), new OtpErlangInt(reqId), detail);
    }

    @Override
    public void contractDetailsEnd(int reqId) {
        // The end of a detail stream uses the shared request_end type, so the receiver ties it to
        // the details by ReqId alone, as in {request_end,7}.
        send(RequestType.REQUEST_END.toErlangObject(), new OtpErlangInt(reqId));
    }

    /**
     * A code that the handler turns into a notification is sent as {ib_account_notice, Code, Message};
     * any other as {ib_node_error, Id, Code, Message}.
     */
    @Override
    public void error(int id, int errorCode, String errorMsg) {
        try {
            // handle runs before the error send, so an IBNotificationException reaches the catch
            // before any ib_node_error is built, and a code never yields both tuples.
            exceptionHandler.handle(errorCode, errorMsg);
            send(RequestType.IB_NODE_ERROR.toErlangObject(), new OtpErlangInt(id), new OtpErlangInt(errorCode),
                    DataTypeTransformer.getErlangBinary(errorMsg));
        } catch (IBNotificationException e) {
            // The notice drops the id and takes its text from the exception, not from errorMsg.
            send(RequestType.IB_ACCOUNT_NOTICE.toErlangObject(), new OtpErlangInt(errorCode),
                    DataTypeTransformer.getErlangBinary(e.getMessage()));
        }
    }

    private void send(OtpErlangObject... elements) {
        mailMan.deliver(new OtpErlangTuple(elements));
    }
}
