/*
 * Connection states, each sent to Erlang as an atom of its lower-case name, so CONNECTED becomes
 * connected.
 */
package com.talvivio.ib.model;

import com.ericsson.otp.erlang.OtpErlangAtom;
import com.ericsson.otp.erlang.OtpErlangObject;

import java.util.Locale;

public enum Status {
	CONNECTED, CONNECTING, DISCONNECTED;

	public OtpErlangObject toErlangObject() {
		return new OtpErlangAtom(this.name().toLowerCase(Locale.US));
	}

}
