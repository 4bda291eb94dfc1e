/*
 * Checks that IBService hands out ports 10000 through 65535 in order, each once, then throws
 * IBException once all 55536 are taken.
 */
package com.talvivio.service;

import com.talvivio.ib.exception.IBException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class IBServiceTest {

	@Test
	void handsOutEachPortOnceThenRunsOut() throws Exception {
		IBService service = new IBService();
		assertEquals(10000, service.getAvailablePort());
		for (int port = 10001; port <= 65535; port++) {
			assertEquals(port, service.getAvailablePort());
		}
		assertThrows(IBException.class, service::getAvailablePort);
	}
}
