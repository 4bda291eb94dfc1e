/*
 * Checks DataTypeTransformer's conversions: text from binaries, strings, lists and atoms, and
 * numbers from integer terms or from a binary's leading bytes read big-endian. An atom is refused
 * as any kind of number.
 */
package com.talvivio.util;

import com.ericsson.otp.erlang.OtpErlangAtom;
import com.ericsson.otp.erlang.OtpErlangBinary;
import com.ericsson.otp.erlang.OtpErlangException;
import com.ericsson.otp.erlang.OtpErlangList;
import com.ericsson.otp.erlang.OtpErlangLong;
import com.ericsson.otp.erlang.OtpErlangString;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DataTypeTransformerTest {

	@Test
	void readsStringsFromBinariesStringsListsAndOtherTerms() throws Exception {
		// Non-ASCII text survives the round trip through a binary.
		assertEquals("Zürich", DataTypeTransformer.getString(DataTypeTransformer.getErlangBinary("Zürich")));
		assertEquals("ES", DataTypeTransformer.getString(new OtpErlangString("ES")));
		assertEquals("CL", DataTypeTransformer.getString(new OtpErlangList("CL")));
		assertEquals("paper", DataTypeTransformer.getString(new OtpErlangAtom("paper")));
	}

	@Test
	void readsNumbersFromIntegersAndBigEndianBinaries() throws Exception {
		assertEquals(7, DataTypeTransformer.getInt(new OtpErlangLong(7)));
		// getInt reads the first four bytes big-endian: 0,0,1,0 give 256, and the fifth byte 9 is
		// ignored.
		assertEquals(256, DataTypeTransformer.getInt(new OtpErlangBinary(new byte[]{0, 0, 1, 0, 9})));
		// getShort reads two bytes (1,0 give 256) and getByte one (5, ignoring 6).
		assertEquals(256, DataTypeTransformer.getShort(new OtpErlangBinary(new byte[]{1, 0})));
		assertEquals(5, DataTypeTransformer.getByte(new OtpErlangBinary(new byte[]{5, 6})));
		// getLong reads eight bytes: 0,0,0,1,0,0,0,0 give 2^32.
		assertEquals(1L << 32, DataTypeTransformer.getLong(new OtpErlangBinary(new byte[]{0, 0, 0, 1, 0, 0, 0, 0})));
		// 2^40 is outside int range and throws rather than being truncated.
		assertThrows(OtpErlangException.class, () -> DataTypeTransformer.getInt(new OtpErlangLong(1L << 40)));
	}

	@Test
	void refusesOtherTermsAsNumbers() {
		OtpErlangAtom atom = new OtpErlangAtom("es");
		assertThrows(OtpErlangException.class, () -> DataTypeTransformer.getInt(atom));
		assertThrows(OtpErlangException.class, () -> DataTypeTransformer.getShort(atom));
		assertThrows(OtpErlangException.class, () -> DataTypeTransformer.getByte(atom));
		assertThrows(OtpErlangException.class, () -> DataTypeTransformer.getLong(atom));
	}
}
