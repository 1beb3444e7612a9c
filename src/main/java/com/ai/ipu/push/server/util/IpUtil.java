/*
 * Returns the textual IP address of a channel's peer, assuming the channel's remote address is an
 * InetSocketAddress.
 */
package com.ai.ipu.push.server.util;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

public class IpUtil {

	public static String getRemoteHost(Channel channel) {
		return ((InetSocketAddress) channel.remoteAddress()).getAddress().getHostAddress();
	}
}
