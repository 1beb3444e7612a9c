/*
 * Contract for a pluggable action that turns request data into reply data.
 */
package com.ai.ipu.push.server.action;

import com.ailk.common.data.IData;

public interface IPushAction {

	IData doAction(IData param) throws Exception;
}
