/*
 * Turns error codes from the connection into actions. Codes 1100, 1101 and 1102 throw an
 * IBNotificationException with a fixed text, 504 disconnects and reconnects, 1300 reconnects on a
 * port taken from the message, and other codes are ignored. A failed reconnect is logged as fatal
 * and rethrown as an IBNotificationException.
 */
package com.talvivio.ib.exception;

import com.talvivio.ib.IBConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IBConnectionExceptionHandler {
	private static final Logger logger = LogManager.getLogger();

	private IBConnection connection;

	public IBConnectionExceptionHandler(IBConnection connection) {
		this.connection = connection;
	}

	public void handle(final int errorCode, final String errorMessage) throws IBNotificationException {
		switch (errorCode) {

		case 1100:
			throw new IBNotificationException("Connectivity between IB and the TWS has been lost.");
		case 1101:
			throw new IBNotificationException("Connectivity between IB and TWS has been restored- data lost.");
		case 1102:
			throw new IBNotificationException("Connectivity between IB and TWS has been restored- data maintained.");
		case 504: {
			connection.disconnect();
			try {
				connection.reconnect();
			} catch (IBException e) {
				logger.fatal("IBConnection failed to establish connection with IBGateway", e);
				throw new IBNotificationException(e.getMessage());
			}
			break;
		}
		case 1300: {
			// the new port is the text after the last '-' in the message
			String newPort = errorMessage.substring(errorMessage.lastIndexOf("-") + 1);
			try {
				Thread.sleep(5000);
				connection.disconnect();
				connection.reconnect(Integer.parseInt(newPort));
			} catch (Exception e) {
				logger.fatal("IBConnection failed to establish connection with IBGateway", e);
				throw new IBNotificationException(e.getMessage());
			}
			break;
		}
		default:
			break;

		}

	}
}
