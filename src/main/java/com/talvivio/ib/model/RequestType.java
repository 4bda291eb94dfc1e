/*
 * Request kinds exchanged with an Erlang node, converted by name in both directions.
 */
package com.talvivio.ib.model;

import com.ericsson.otp.erlang.OtpErlangAtom;
import com.ericsson.otp.erlang.OtpErlangObject;

import java.util.Locale;

public enum RequestType {

	IB_ACCOUNT_LOGON,
	IB_ACCOUNT_LOGOUT,
	IB_ACCOUNT_REBOOT,
	IB_NODE_STATUS,
	IB_NODE_REBOOT,
	IB_NODE_SHUTDOWN,
	IB_ACCOUNT_NOTICE,
	IB_NODE_NOTICE,
	IB_CONTRACT_DETAIL,
	IB_NEXT_VALID_ID,
	IB_NODE_ERROR,
	REQUEST_END;

	// From Erlang node
	public static RequestType parseRequestType(String requestType) {
		// Lookup ignores case by upper-casing first, so "ib_node_status" gives IB_NODE_STATUS; an
		// unknown name makes valueOf throw IllegalArgumentException.
		return RequestType.valueOf(requestType.toUpperCase(Locale.US));
	}

	// To Erlang node
	public OtpErlangObject toErlangObject() {
		return new OtpErlangAtom(this.name().toLowerCase(Locale.US));
	}

}
