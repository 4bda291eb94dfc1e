/*
 * Converts between Erlang terms of the JInterface library and Java values. The get methods read a
 * term as a Java string or integer type, accepting an Erlang integer or a binary; a binary is read
 * big-endian from its first bytes, and any other term type throws OtpErlangException. The
 * getErlang methods go the other way and wrap a Java object as an Erlang string or binary.
 */
package com.talvivio.util;

import com.ericsson.otp.erlang.OtpErlangBinary;
import com.ericsson.otp.erlang.OtpErlangException;
import com.ericsson.otp.erlang.OtpErlangList;
import com.ericsson.otp.erlang.OtpErlangLong;
import com.ericsson.otp.erlang.OtpErlangObject;
import com.ericsson.otp.erlang.OtpErlangString;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

/**
 * 
 * This class is used to transform data types between Erlang and Java.
 * 
 */
public class DataTypeTransformer {

	public static void main(String[] args) {

	}

	/**
	 * Binaries are decoded as UTF-8, and strings and lists through their string value; any other
	 * term falls back to its printed toString form.
	 */
	public static String getString(@NotNull OtpErlangObject source) throws OtpErlangException {
		if (source instanceof OtpErlangBinary) {
			return new String(((OtpErlangBinary) source).binaryValue(), StandardCharsets.UTF_8);
		} else if (source instanceof OtpErlangString) {
			return ((OtpErlangString) source).stringValue();
		} else if (source instanceof OtpErlangList) {
			return ((OtpErlangList) source).stringValue();
		}
		return source.toString();
	}

	public static int getInt(@NotNull OtpErlangObject source) throws OtpErlangException {
		if (source instanceof OtpErlangLong) {
			// intValue throws OtpErlangRangeException when the value does not fit in an int; the
			// shortValue and byteValue calls below do the same for their types.
			return ((OtpErlangLong) source).intValue();
		} else if (source instanceof OtpErlangBinary) {
			// Reads the first four bytes big-endian, so bytes 0,0,1,0 give 256. A binary shorter
			// than four bytes makes getInt throw BufferUnderflowException, and extra bytes are
			// ignored.
			ByteBuffer byteBuffer = ByteBuffer.wrap(((OtpErlangBinary) source).binaryValue());
			return byteBuffer.getInt();
		}
		throw new OtpErlangException("only OtpErlangLong class or its subclasses are acceptable, got:" + source);

	}

	public static short getShort(@NotNull OtpErlangObject source) throws OtpErlangException {
		if (source instanceof OtpErlangLong) {
			return ((OtpErlangLong) source).shortValue();
		} else if (source instanceof OtpErlangBinary) {
			ByteBuffer byteBuffer = ByteBuffer.wrap(((OtpErlangBinary) source).binaryValue());
			// Reads the first two bytes big-endian, so bytes 1,2 give 258.
			return byteBuffer.getShort();
		}
		throw new OtpErlangException("only OtpErlangLong class or its subclasses are acceptable, got:" + source);
	}

	public static byte getByte(@NotNull OtpErlangObject source) throws OtpErlangException {
		if (source instanceof OtpErlangLong) {
			return ((OtpErlangLong) source).byteValue();
		} else if (source instanceof OtpErlangBinary) {
			// Takes only the first byte; an empty binary throws ArrayIndexOutOfBoundsException.
			return ((OtpErlangBinary) source).binaryValue()[0];
		}
		throw new OtpErlangException("only OtpErlangLong class or its subclasses are acceptable, got:" + source);
	}

	public static long getLong(@NotNull OtpErlangObject source) throws OtpErlangException {
		if (source instanceof OtpErlangLong) {
			return ((OtpErlangLong) source).longValue();
		} else if (source instanceof OtpErlangBinary) {
			ByteBuffer byteBuffer = ByteBuffer.wrap(((OtpErlangBinary) source).binaryValue());
			// Needs at least eight bytes; fewer raise BufferUnderflowException.
			return byteBuffer.getLong();
		}
		throw new OtpErlangException("only OtpErlangLong class or its subclasses are acceptable, got:" + source);
	}

	public static OtpErlangString getErlangString(Object source) {
		if (source instanceof String) {
			return new OtpErlangString((String) source);
		}
		// A non-string becomes its String.valueOf text, so null gives the string "null".
		return new OtpErlangString(String.valueOf(source));
	}

	public static OtpErlangBinary getErlangBinary(Object source) {
		if (source instanceof String) {
			return new OtpErlangBinary(((String) source).getBytes(StandardCharsets.UTF_8));
		}
		// A non-string is handed to OtpErlangBinary's Object constructor rather than encoded as
		// text.
		return new OtpErlangBinary(source);

	}

}
