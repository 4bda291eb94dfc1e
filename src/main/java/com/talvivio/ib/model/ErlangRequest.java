/*
 * Mutable bean for one request: its RequestType, the Erlang pid of the requester, an Erlang list
 * payload and an integer request id. Fields stay null, or zero for the id, until their setters
 * run.
 */
package com.talvivio.ib.model;

import com.ericsson.otp.erlang.OtpErlangList;
import com.ericsson.otp.erlang.OtpErlangPid;

public class ErlangRequest {

	private RequestType requestType;
	private OtpErlangPid requester;
	private OtpErlangList payload;
	private int reqId;

	public RequestType getRequestType() {
		return requestType;
	}

	public void setRequestType(RequestType requestType) {
		this.requestType = requestType;
	}

	public OtpErlangPid getRequester() {
		return requester;
	}

	public void setRequester(OtpErlangPid requester) {
		this.requester = requester;
	}

	public OtpErlangList getPayload() {
		return payload;
	}

	public void setPayload(OtpErlangList payload) {
		this.payload = payload;
	}

	public int getReqId() {
		return reqId;
	}

	public void setReqId(int reqId) {
		this.reqId = reqId;
	}

}
