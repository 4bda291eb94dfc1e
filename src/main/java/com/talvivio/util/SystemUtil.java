package com.talvivio.util;

public class SystemUtil {

	/**
	 * Returns the pid of the process, or -1 if the platform cannot tell it.
	 */
	public static synchronized long getPidOfProcess(Process p) {
		long pid = -1;
		try {
			pid = p.pid();
		} catch (Exception e) {
			pid = -1;
		}
		return pid;
	}
}
