package com.lc.ibps.socket.netty.server;

import com.lc.ibps.socket.api.IWebSocketService;
import com.lc.ibps.socket.netty.conf.NettyServerConf;
import com.lc.ibps.socket.netty.handler.Slf4jLoggingHandler;
import com.lc.ibps.socket.proto.IMDataProto;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;
import io.netty.handler.codec.http.websocketx.extensions.compression.WebSocketServerCompressionHandler;
import io.netty.handler.codec.protobuf.ProtobufDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32FrameDecoder;
import io.netty.handler.codec.protobuf.ProtobufVarint32LengthFieldPrepender;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.stream.ChunkedWriteHandler;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs once per accepted connection, so each channel gets its own pipeline and its own
 * BaseWebSocketServerHandler.
 */
public class ChannelHandler extends ChannelInitializer<SocketChannel>{

	private final NettyServerConf nettyServerConf;
    private IWebSocketService busHandle;
    
	public ChannelHandler(IWebSocketService busHandle, NettyServerConf nettyServerConf) {
		super();
		this.nettyServerConf = nettyServerConf;
        this.busHandle = busHandle; //业务处理类，外部项目进行处理
	}

	@Override
	protected void initChannel(SocketChannel sc) throws Exception {
		ChannelPipeline pipeline=sc.pipeline();
		// Inbound handlers run in the order added, so moving one changes what the next receives.
		// Logging is first so it sees raw traffic. IdleStateHandler(0, 0, t) fires an all-idle
		// event after t ms with no read or write, for example 30000 by default. Protobuf decoding
		// only accepts ByteBuf, so Strings and other frames pass through it unchanged to the
		// business handler.
		pipeline.addFirst(new Slf4jLoggingHandler(LogLevel.DEBUG))//打印日志(调试使用)
		.addLast("timeout", new IdleStateHandler(0, 0, nettyServerConf.getTimeoutMS(), TimeUnit.MILLISECONDS))//控制读写超时时间
		
		.addLast("http-codec", new HttpServerCodec())//http编码解码handler
		
		.addLast("aggregator", new HttpObjectAggregator(65536))//http包装handler
		.addLast("http-chunked", new ChunkedWriteHandler())
		
		//WebSocket压缩扩展处理
		.addLast(new WebSocketServerCompressionHandler())

      //region Protobuf相关
        .addLast(new StringDecoder()) // 1
		.addLast(new StringEncoder())
		//粘包解决
        .addLast("frameDecoder", new ProtobufVarint32FrameDecoder())// 2
        .addLast(new MessageToMessageDecoder<WebSocketFrame>() {// 3
            // MessageToMessageDecoder releases the input frame after decode. Binary content is
            // therefore retained, or the protobuf decoder would read a freed buffer. Ping content
            // is retained for the same reason, because the pong reuses it. A ping produces no
            // output, so it never reaches the business handler. Text frames go on as a String.
            // Other frames, such as close, are retained too, and the business handler releases them.
            @Override
            protected void decode(ChannelHandlerContext ctx, WebSocketFrame msg, List<Object> out) throws Exception {
            	if (msg instanceof BinaryWebSocketFrame) {
            		ByteBuf buf = ((BinaryWebSocketFrame) msg).content();
	                out.add(buf);
	                buf.retain();
	            } else if (msg instanceof PingWebSocketFrame) {
	            	ctx.channel().writeAndFlush(new PongWebSocketFrame(msg.content().retain()));
	            } else if (msg instanceof TextWebSocketFrame) {
	                out.add(((TextWebSocketFrame) msg).text());
	            }else{
	            	out.add(msg.retain());
            	}
            }
        })
        .addLast("protobufDecoder", new ProtobufDecoder(IMDataProto.IMData.getDefaultInstance())) // 4
        .addLast("frameEncoder", new ProtobufVarint32LengthFieldPrepender())// 5
        //endregion
        
		
		.addLast("handler", new BaseWebSocketServerHandler(this.busHandle, nettyServerConf))//自定义业务处理handler
		
		;
	}

    
}
