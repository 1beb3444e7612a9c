/*
 * Creates a new instance of an action class through its no-argument constructor, which must exist
 * and be accessible.
 */
package com.ai.ipu.push.server.action;

public class PushActionManager {

	public static IPushAction createPushAction(Class<? extends IPushAction> clazz) throws Exception {
		return clazz.getDeclaredConstructor().newInstance();
	}
}
