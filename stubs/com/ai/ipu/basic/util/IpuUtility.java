// Stand-in for the outside utility library's IpuUtility: raising and reading errors.
package com.ai.ipu.basic.util;

public class IpuUtility {

	public static void error(String message) {
		throw new RuntimeException(message);
	}

	public static String getBottomMessage(Throwable e) {
		while (e.getCause() != null) {
			e = e.getCause();
		}
		return e.getMessage();
	}
}
