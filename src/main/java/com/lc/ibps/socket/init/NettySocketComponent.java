/*
 * Reads the socket server settings from the Spring Environment and, after construction, starts the
 * Netty server if enabled. Each getter checks containsProperty first and otherwise returns the
 * field default, so an absent key never reaches getProperty. genNettyServerConf bundles the five
 * values into a NettyServerConf and is also registered as a bean. Because this is a plain
 * @Component, the direct call in initNettyComponent runs the method as ordinary Java and builds
 * its own instance.
 */
package com.lc.ibps.socket.init;

import com.lc.ibps.socket.api.IWebSocketService;
import com.lc.ibps.socket.netty.conf.NettyServerConf;
import com.lc.ibps.socket.netty.server.NettyServer;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class NettySocketComponent {
	@Autowired
	@Lazy
    private IWebSocketService socketService;

     
    @Autowired
	private Environment env;
    
    /**
     * 是否启用socket服务
     */
    public static final String enabledKey = "socket.enabled";
    
    /**
     * socket服务端端口
     */
    public static final String portKey = "socket.port";
    /**
     * Used when socket.port is absent; NettyServer's own 8888 fallback applies only to a null
     * configuration.
     */
    private int port = 5888;
    
    /**
     * 客户端上报心跳的毫秒数
     */
    public static final String heartbeatMSKey = "socket.heartbeat-millis";
    private Integer heartbeatMS = 3*1000;
    
    /**
     * 心跳检测超时上限毫秒数
     */
    public static final String timeoutMSKey = "socket.timeout-millis";
    private Integer timeoutMS = 30*1000;
    
    
    /**
     * webSocket自动重连接的最大次数
     */
    public static final String reconnectMaxNumKey = "socket.reconnect-max-num";
    private Integer reconnectMaxNum = 10;
    
    /**
     * webSocket自动重连等待间隔毫秒数
     */
    public static final String reconnectMSKey = "socket.reconnect-millis";
    private Integer reconnectMS = 3*1000;
    
    
    
    /**
     * Disabled unless socket.enabled is present and converts to true, so an unset key keeps the
     * server off.
     */
    public boolean isEnabled() {
		if(env.containsProperty(enabledKey)){
			return env.getProperty(enabledKey, Boolean.class, false);
		}
    	return false;
    }
    
    /**
     * For example, socket.port=9000 yields 9000, and no key yields 5888.
     */
    public int getPort() {
    	if(env.containsProperty(portKey)){
			return env.getProperty(portKey, Integer.class, this.port);
		}
    	return this.port;
    }

	public Integer getHeartbeatMS() {
		if(env.containsProperty(heartbeatMSKey)){
			return env.getProperty(heartbeatMSKey, Integer.class, this.heartbeatMS);
		}
    	return this.heartbeatMS;
	}

	public Integer getTimeoutMS() {
		if(env.containsProperty(timeoutMSKey)){
			return env.getProperty(timeoutMSKey, Integer.class, this.timeoutMS);
		}
    	return this.timeoutMS;
	}

	public Integer getReconnectMaxNum() {
		if(env.containsProperty(reconnectMaxNumKey)){
			return env.getProperty(reconnectMaxNumKey, Integer.class, this.reconnectMaxNum);
		}
    	return this.reconnectMaxNum;
	}

	public Integer getReconnectMS() {
		if(env.containsProperty(reconnectMSKey)){
			return env.getProperty(reconnectMSKey, Integer.class, this.reconnectMS);
		}
    	return this.reconnectMS;
	}
	
	/**
	 * Runs once, after injection. NettyServer.start returns right away because it binds on a new
	 * thread, so context startup is not held up.
	 */
	@PostConstruct
	public void initNettyComponent() {
		if(isEnabled()){
			NettyServer.start(socketService, genNettyServerConf());
		}
	}

    /**
     * Reads the Environment again on every call, so each call builds a fresh snapshot of the
     * settings.
     */
    @Bean
	public NettyServerConf genNettyServerConf() {
    	return new NettyServerConf(this.getPort(), this.getHeartbeatMS(), this.getTimeoutMS(), this.getReconnectMaxNum(), this.getReconnectMS());
	}
    
    
}
