/*
 * Starts a Netty HTTP server and records the port it actually bound. One boss thread accepts
 * connections, and worker threads run each new channel's pipeline: the HTTP codec first, then the
 * request handler.
 */
package com.ai.ipu.push.server.mqtt;

import com.ai.ipu.push.server.http.handler.NettyHttpSeverHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpServerCodec;

import java.net.InetSocketAddress;

import org.apache.log4j.Logger;

public class MqttServer {
	private static final transient Logger logger = Logger.getLogger(MqttServer.class);
	/**
	 * Set only after the bind completes, so reads made before then see 0.
	 */
	private static int httpPort;

	public static int getHttpPort() {
		return httpPort;
	}

	public static void main(String[] args) throws InterruptedException {
		// Port 0 asks the system for a free port, which is why the real port is read back from the
		// bound channel rather than taken from the argument.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		EventLoopGroup bossGroup = new NioEventLoopGroup(1);
		EventLoopGroup workerGroup = new NioEventLoopGroup();
		ServerBootstrap bootstrap = new ServerBootstrap();
		bootstrap.group(bossGroup, workerGroup)
				.channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						// The codec must come before the handler so the handler gets decoded HTTP
						// messages rather than raw bytes; each channel gets its own handler
						// instance.
						ch.pipeline().addLast(new HttpServerCodec(), new NettyHttpSeverHandler());
					}
				});
		// The event loop threads keep the server up after main returns.
		Channel channel = bootstrap.bind(port).sync().channel();
		httpPort = ((InetSocketAddress) channel.localAddress()).getPort();
		logger.info("HTTP server listening on port " + httpPort);
	}
}
