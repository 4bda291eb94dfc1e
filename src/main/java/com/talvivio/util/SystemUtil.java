package com.talvivio.util;

public class SystemUtil {

	/**
	 * Returns the pid of the process, or -1 if the platform cannot tell it.
	 */
	public static synchronized long getPidOfProcess(Process p) {
		try {
			return p.pid();
		} catch (Exception e) {
			return -1;
		}
	}
}
