/*
 * Checks that IBConnectionExceptionHandler throws IBNotificationException for codes 1100 to 1102
 * and returns normally for code 200, which IBWrapper then sends as ib_node_error.
 */
package com.talvivio.ib.exception;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class IBConnectionExceptionHandlerTest {
	private final IBConnectionExceptionHandler handler = new IBConnectionExceptionHandler(null);

	@Test
	void connectivityCodesBecomeNotificationsAndOthersAreIgnored() {
		// The message comes from the handler, since errorMsg here is empty.
		assertEquals("Connectivity between IB and the TWS has been lost.",
				assertThrows(IBNotificationException.class, () -> handler.handle(1100, "")).getMessage());
		assertThrows(IBNotificationException.class, () -> handler.handle(1101, ""));
		assertThrows(IBNotificationException.class, () -> handler.handle(1102, ""));
		assertDoesNotThrow(() -> handler.handle(200, "No security definition has been found for the request"));
	}
}
