// Stand-in for a deployment's own action: answers with the data it was sent.
package com.ai.ipu.push.server.action;

import com.ailk.common.data.IData;

public class EchoAction implements IPushAction {

	@Override
	public IData doAction(IData param) throws Exception {
		return param;
	}
}
