/*
 * Serves HTTP requests by running configured push actions and writing their result back as plain
 * text. channelRead keeps the request head in a field, runs the action for a GET from its query
 * string, or for a body by appending the body to the URI as a query string. Each executeAction run
 * appends its result to a shared buffer, and when the last content part arrives sendResponse sends
 * that buffer as the body. Writes are flushed in channelReadComplete.
 */
package com.ai.ipu.push.server.http.handler;

import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.push.server.action.IPushAction;
import com.ai.ipu.push.server.action.PushActionManager;
import com.ai.ipu.push.server.config.PushActionConfig;
import com.ai.ipu.push.server.mqtt.MqttServer;
import com.ai.ipu.push.server.util.IpUtil;
import com.ai.ipu.push.server.util.NettyHttpUtil;
import com.ailk.common.data.IData;
import com.ailk.common.data.impl.DataMap;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.DecoderResult;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpContent;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.LastHttpContent;
import io.netty.util.CharsetUtil;
import io.netty.util.ReferenceCountUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.log4j.Logger;

@ChannelHandler.Sharable
public class NettyHttpSeverHandler extends ChannelInboundHandlerAdapter {
	private static final transient Logger logger = Logger
			.getLogger(NettyHttpSeverHandler.class);
	public static final String ACTION = "action";
	public static final String DATA = "data";
	/**
	 * Set from the request head and read again when its content parts arrive, so the head must
	 * come before its content.
	 */
	private HttpRequest request;
	/**
	 * Collects the response text for the current request; it is cleared on each new request head
	 * and sent when the last content part arrives.
	 */
	private final StringBuilder responseBuff = new StringBuilder();

	public NettyHttpSeverHandler() {
		super();
	}

	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) {
		// sendResponse and send100Continue only queue their writes, so this flush is what puts
		// them on the wire.
		ctx.flush();
	}

	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg) {
		logger.debug("NettyHttpSeverHandler:" + msg.toString());
		if (msg instanceof HttpRequest) {
			request = (HttpRequest) msg;
			if (HttpUtil.is100ContinueExpected(request)) {
				send100Continue(ctx);
			}
			// 清空Buff
			responseBuff.setLength(0);
			HttpMethod method = request.method();
			boolean isGet = method.equals(HttpMethod.GET);
			if (isGet) {
				Map<String, String> params = NettyHttpUtil.parseQuery(request);
				// On a decoding failure the cause is put into the buffer and no action runs, so
				// the failure text becomes the response body.
				if (checkDecoderResult(responseBuff, request)) {
					executeAction(ctx, params);
				}
			}
		}
		if (msg instanceof HttpContent) {
			HttpContent httpContent = (HttpContent) msg;
			ByteBuf content = httpContent.content();
			if (content.isReadable()) {
				try {
					// Reading the body as ISO-8859-1 keeps one char per byte, encoding
					// percent-escapes each byte, and decoding as UTF-8 rebuilds the text: bytes C3
					// A9 become "Ã©", then "%C3%A9", then "é".
					String s = URLDecoder.decode(
							URLEncoder.encode(
									content.toString(CharsetUtil.ISO_8859_1),
									"ISO-8859-1"), "UTF-8");
					Map<String,String> params = NettyHttpUtil.parseQuery(request.uri()+"?"+s);
					executeAction(ctx, params);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			if (msg instanceof LastHttpContent) {
				LastHttpContent trailer = (LastHttpContent) msg;
				// sendResponse returns whether the client asked for keep-alive; if not, an empty
				// write is flushed and the channel closes once it completes.
				if (!sendResponse(ctx,
						trailer.decoderResult().isSuccess() ? HttpResponseStatus.OK
								: HttpResponseStatus.BAD_REQUEST)) {
					logger.error(".................CLOSE HTTP...............");
					ctx.writeAndFlush(Unpooled.EMPTY_BUFFER).addListener(
							ChannelFutureListener.CLOSE);
				}
			}
		}
		// The message is consumed here and not passed on, so its reference count is released.
		ReferenceCountUtil.release(msg);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
		cause.printStackTrace();
		ctx.close();
	}

	private boolean sendResponse(ChannelHandlerContext ctx,
			HttpResponseStatus status) {
		// Content-Length and the keep-alive header are only set for keep-alive requests; otherwise
		// closing the connection marks the end of the body.
		boolean keepAlive = HttpUtil.isKeepAlive(request);
		// 构建响应请求
		FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
				status, Unpooled.copiedBuffer(responseBuff.toString(),
						CharsetUtil.UTF_8));
		// 设置相应平信息
		response.headers().set(HttpHeaderNames.CONTENT_TYPE,
				"text/plain; charset=UTF-8");
		if (keepAlive) {
			response.headers().setInt(HttpHeaderNames.CONTENT_LENGTH,
					response.content().readableBytes());
			// 告诉浏览器不断开请求
			response.headers().set(HttpHeaderNames.CONNECTION,
					HttpHeaderValues.KEEP_ALIVE);
		}
		// Encode the cookie.
		NettyHttpUtil.setCookies(request, response);
		ctx.write(response);
		return keepAlive;
	}

	private void executeAction(ChannelHandlerContext ctx,
			Map<String, String> params) {
		// With no parameters nothing is appended, so the response body stays empty.
		if(params.isEmpty()){
			return;
		}
		String action = params.get(ACTION);
		String data = params.get(DATA);
		IData result = null;
		try {
			if (action == null) {
				IpuUtility.error(MqttServer.getHttpPort() + "请求action缺失，请核实");
			}else{
				String className = PushActionConfig.getClass(action);
				// The return value is not used.
				IpUtil.getRemoteHost(ctx.channel());
				if(className == null){
					IpuUtility.error(MqttServer.getHttpPort()+"["+action+"]数据接口配置异常");
				}else{						
					Class<?> clazz = Class.forName(className);
					IData param = new DataMap();
					if(data != null){
						// The data parameter is passed as text to the DataMap constructor, and
						// with no data the action gets an empty map.
						param = new DataMap(data);
					}
					IPushAction pushAction = PushActionManager.createPushAction((Class<? extends IPushAction>) clazz);
					result = pushAction.doAction(param);
					if(result != null){
						// Status code 1 marks success; the catch block below sets -1 and puts the
						// innermost error message in X_RESULT_INFO.
						result.put("X_STATUS_CODE", 1);
					}
				}
			}
		}catch(Exception e){
			logger.error(MqttServer.getHttpPort(),e);
			result = new DataMap();
			result.put("X_STATUS_CODE", -1);
			result.put("X_RESULT_INFO", "异常错误:"+IpuUtility.getBottomMessage(e));
		}
		// StringBuilder.append writes a null result as the text "null".
		responseBuff.append(result);
	}

	private static boolean checkDecoderResult(StringBuilder string,
			HttpObject o) {
		DecoderResult result = o.decoderResult();
		if (result.isSuccess()) {
			return true;
		} else {
			string.append("decoder failure: ");
			string.append(result.cause());
			return false;
		}
	}

	private static void send100Continue(ChannelHandlerContext ctx) {
		FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
				HttpResponseStatus.CONTINUE);
		ctx.write(response);
	}
}
