/*
 * Hands out ports one after another from 10000 upward and records each one issued.
 */
package com.talvivio.service;

import com.talvivio.ib.exception.IBException;

import java.util.HashSet;
import java.util.Set;

public class IBService {

	private Set<Integer> usedPorts;
	private int nextPort;

	public IBService() {
		this.usedPorts = new HashSet<>();
		this.nextPort = 10000;
	}

	/**
	 * Synchronized, so concurrent callers never get the same port; once 65535 has been issued,
	 * every later call throws IBException.
	 */
	public synchronized int getAvailablePort() throws IBException {
		if (nextPort > 65535) {
			throw new IBException("No available ports, nextPort:" + nextPort);
		}
		usedPorts.add(nextPort);
		return nextPort++;
	}

}
