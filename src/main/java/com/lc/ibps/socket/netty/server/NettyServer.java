/*
 * Static entry point that binds the Netty WebSocket server on a background thread. A null
 * configuration is replaced with built-in defaults. The thread wires the two event loop groups,
 * the socket options and the ChannelHandler pipeline, then blocks until the server channel closes
 * and finally releases both groups.
 */
package com.lc.ibps.socket.netty.server;

import com.lc.ibps.socket.api.IWebSocketService;
import com.lc.ibps.socket.netty.conf.NettyServerConf;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.AdaptiveRecvByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioChannelOption;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import java.net.StandardSocketOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Netty服务端启动类
 * */
public final class NettyServer {
	 private static final Logger logger = LoggerFactory.getLogger(NettyServer.class);
	 
	    /**
	     * Private so the class is used only through its static start method.
	     */
	    private NettyServer() {

	    }

	    /**
	     * 初始化服务端通道
	     * */
	    public static void start(IWebSocketService wsService, NettyServerConf nettyServerConf) {
	    	// This fallback uses port 8888 and 30 reconnects, unlike NettySocketComponent's 5888
	    	// and 10.
	    	if(nettyServerConf == null) {
	    		nettyServerConf = new NettyServerConf();
	    		nettyServerConf.setPort(8888);
	    		nettyServerConf.setTimeoutMS(30*1000);
	    		nettyServerConf.setHeartbeatMS(3*1000);
	    		nettyServerConf.setReconnectMaxNum(30);
	    		nettyServerConf.setReconnectMS(3*1000);
	    	}
	        
	    	final NettyServerConf finalConf = nettyServerConf;
	    	
	    	// A dedicated thread keeps bind and the closeFuture wait from blocking the caller. A
	    	// failure is therefore only logged here and is not reported back to start's caller.
	    	new Thread(()->{
	    		logger.debug("--------------------------> Netty 服务初始化 <--------------------------");
	    		
	    		// 定义两个线程组，用于处理客户端通道的accept和读写事件
	        	EventLoopGroup bossGroup = new NioEventLoopGroup();
	            EventLoopGroup workGroup = new NioEventLoopGroup();
	            try {
	                ServerBootstrap b = new ServerBootstrap();
	                // option settings apply to the listening channel, and childOption settings
	                // apply to each accepted connection.
	                b.group(bossGroup, workGroup)
	                        .channel(NioServerSocketChannel.class) // 服务器通道类型
	                        .childHandler(new ChannelHandler(wsService, finalConf)) // 设置ChannelHandler
	                        .option(ChannelOption.SO_BACKLOG, 2048)// 设置连接队列大小
	                        .option(ChannelOption.SO_REUSEADDR, true)// 设置TCP地址复用
	                        .option(ChannelOption.TCP_NODELAY, true)//关闭nagle算法，使数据立即发送出去
	                        .option(ChannelOption.SO_KEEPALIVE, true)
	                        .option(ChannelOption.SO_RCVBUF, 10240) // 接收缓冲区大小
	                        .option(ChannelOption.SO_SNDBUF, 10240) // 发送缓冲区大小
	                        .option(NioChannelOption.of(StandardSocketOptions.SO_REUSEPORT), true)// NIO通道用JDK的端口复用选项
	                        .option(ChannelOption.RCVBUF_ALLOCATOR, new AdaptiveRecvByteBufAllocator())
	                        .childOption(ChannelOption.SO_KEEPALIVE, true);
	                logger.debug("--------------------------> Netty (port:{}) 启动。。。 <--------------------------", finalConf.getPort());
	                // sync rethrows a bind failure, such as a port already in use, into the catch
	                // below.
	                Channel ch = b.bind(finalConf.getPort()).sync().channel();
	                // Blocks this thread for the server's lifetime, so the finally block runs only
	                // once the channel closes or startup fails.
	                ch.closeFuture().sync();
	            } catch (Exception e) {
	                logger.error("netty启动异常：", e);
	            } finally {
	                // Runs on both paths, so the event loop threads are released even when bind
	                // fails.
	                bossGroup.shutdownGracefully();
	                workGroup.shutdownGracefully();
	            }
	    
	    	}).start();
	    	
	    }
}
