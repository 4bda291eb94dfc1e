/*
 * Outcome values sent to Erlang as lower-case atoms, so SUCCESS becomes the atom success.
 */
package com.talvivio.ib.model;

import com.ericsson.otp.erlang.OtpErlangAtom;
import com.ericsson.otp.erlang.OtpErlangObject;

import java.util.Locale;

public enum GenConstants {
	SUCCESS, FAILURE;

	public OtpErlangObject toErlangObject() {
		return new OtpErlangAtom(this.name().toLowerCase(Locale.US));
	}
}
