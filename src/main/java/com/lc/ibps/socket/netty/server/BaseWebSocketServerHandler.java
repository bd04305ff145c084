/*
 * Accepts a WebSocket upgrade only when the query has a non-empty clientId and the host service's
 * auth agrees. It then registers the channel and pushes an INIT_PARAM frame with the heartbeat and
 * reconnect settings. Later reads arrive as decoded IMData or as plain strings, and onMessage
 * handles both on a worker pool. The handshaker and clientId fields are filled during the upgrade
 * and read by every later step. Idle events, errors and shutdown close the channel and drop its
 * registry entry.
 */
package com.lc.ibps.socket.netty.server;

import com.lc.ibps.socket.api.IWebSocketService;
import com.lc.ibps.socket.netty.conf.NettyServerConf;
import com.lc.ibps.socket.netty.constant.NettyConstants;
import com.lc.ibps.socket.netty.constant.NettyConstants.DataType;
import com.lc.ibps.socket.proto.IMDataProto.IMData;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 业务处理handler，每个通道一个实例：握手校验、通道登记、消息分发、心跳超时和关闭
 */
public class BaseWebSocketServerHandler extends SimpleChannelInboundHandler<Object> {
	private static final Logger logger = LoggerFactory.getLogger(BaseWebSocketServerHandler.class);

	/**
	 * auth runs inline in channelRead0, while onMessage runs on MSG_HANDLE_THREAD_POOL.
	 */
	private final IWebSocketService busHandle;
	private final NettyServerConf nettyServerConf;
	private WebSocketServerHandshaker handshaker;
	/**
	 * Stays null until the handshake future succeeds; channelInactive relies on that to skip
	 * channels that never registered.
	 */
	private String clientId;

	public BaseWebSocketServerHandler(IWebSocketService busHandle, NettyServerConf nettyServerConf) {
		super();
		this.busHandle = busHandle;
		this.nettyServerConf = nettyServerConf;
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, Object msg) throws Exception {
		// Only these four kinds are handled; anything else is dropped, and
		// SimpleChannelInboundHandler releases the message after this method returns.
		if (msg instanceof FullHttpRequest) {
			handleHttpRequest(ctx, (FullHttpRequest) msg);
		} else if (msg instanceof IMData) {
			IMData data = (IMData) msg;
			// 心跳只需重置空闲计时，读到即可
			if (data.getDataType() == DataType.MSG_PARAM.getCode()) {
				handleMessage(ctx, data.getContent(), true);
			}
		} else if (msg instanceof String) {
			handleMessage(ctx, (String) msg, false);
		} else if (msg instanceof CloseWebSocketFrame) {
			// retain() keeps the frame alive for the close reply, because the superclass releases
			// the incoming message once channelRead0 returns.
			handshaker.close(ctx.channel(), ((CloseWebSocketFrame) msg).retain());
		}
	}

	private void handleHttpRequest(ChannelHandlerContext ctx, FullHttpRequest req) {
		QueryStringDecoder decoder = new QueryStringDecoder(req.uri());
		// A URI with no query at all, e.g. "/ws", is refused before any parameter lookup.
		if (decoder.rawQuery().isEmpty()) {
			refuse(ctx, NettyConstants.URI_BAD_REQUEST);
			return;
		}
		Map<String, List<String>> params = decoder.parameters();
		// Only the first clientId value is used; "/ws?token=t" has no clientId key and gets
		// PARAM_BAD_REQUEST.
		List<String> ids = params.get("clientId");
		if (ids == null || ids.get(0).isEmpty()) {
			refuse(ctx, NettyConstants.PARAM_BAD_REQUEST);
			return;
		}
		// auth receives every query parameter, so the host can check values such as a token.
		if (!busHandle.auth(ids.get(0), params)) {
			refuse(ctx, NettyConstants.AUTH_BAD_REQUEST);
			return;
		}
		String url = "ws://" + req.headers().get(HttpHeaderNames.HOST) + req.uri();
		// A null handshaker means the client's WebSocket version is unsupported; extensions are
		// allowed and no subprotocols are offered.
		handshaker = new WebSocketServerHandshakerFactory(url, null, true).newHandshaker(req);
		if (handshaker == null) {
			WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ctx.channel());
			return;
		}
		// Registration waits until the handshake response is written; on failure clientId stays
		// null and CHANNEL_MAP is untouched.
		handshaker.handshake(ctx.channel(), req).addListener(future -> {
			if (future.isSuccess()) {
				clientId = ids.get(0);
				// A later connection with the same clientId replaces this entry.
				NettyConstants.CHANNEL_MAP.put(clientId, ctx);
				send(ctx, IMData.newBuilder().setDataType(DataType.INIT_PARAM.getCode())
						.setHeartbeatMS(nettyServerConf.getHeartbeatMS())
						.setReconnectMaxNum(nettyServerConf.getReconnectMaxNum())
						.setReconnectMS(nettyServerConf.getReconnectMS()).build());
			}
		});
	}

	/**
	 * A refusal is a bare HTTP response with the given status, and the connection closes once it
	 * is written.
	 */
	private void refuse(ChannelHandlerContext ctx, HttpResponseStatus status) {
		ctx.channel().writeAndFlush(new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status))
				.addListener(ChannelFutureListener.CLOSE);
	}

	//业务处理放到线程池，应答按来时的格式发回
	private void handleMessage(ChannelHandlerContext ctx, String message, boolean proto) {
		NettyConstants.MSG_HANDLE_THREAD_POOL.execute(() -> {
			String resp = busHandle.onMessage(clientId, message);
			if (resp == null) {
				return;
			}
			if (proto) {
				// A binary request gets a RESP_PARAM IMData back, while a text request gets a text
				// frame.
				send(ctx, IMData.newBuilder().setDataType(DataType.RESP_PARAM.getCode()).setContent(resp).build());
			} else {
				ctx.channel().writeAndFlush(new TextWebSocketFrame(resp));
			}
		});
	}

	//一条IMData一个二进制帧，不加长度前缀
	private void send(ChannelHandlerContext ctx, IMData data) {
		ctx.channel().writeAndFlush(new BinaryWebSocketFrame(Unpooled.wrappedBuffer(data.toByteArray())));
	}

	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		if (evt instanceof IdleStateEvent) {
			// The channel closes without a close frame; the tests see this as code 1006.
			ctx.close();
		} else {
			super.userEventTriggered(ctx, evt);
		}
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		if (clientId != null) {
			// The two-argument remove deletes the entry only while it still maps to this context,
			// so a newer connection that reused the clientId stays registered.
			NettyConstants.CHANNEL_MAP.remove(clientId, ctx);
		}
		super.channelInactive(ctx);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		logger.error("netty通道异常：", cause);
		ctx.close();
	}
}
