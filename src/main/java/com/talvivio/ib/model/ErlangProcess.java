/*
 * Mutable holder that pairs a process name with the node it runs on, both plain strings set
 * through setters.
 */
package com.talvivio.ib.model;

public class ErlangProcess {

	private String processName;
	private String processNode;

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getProcessNode() {
		return processNode;
	}

	public void setProcessNode(String processNode) {
		this.processNode = processNode;
	}

}
