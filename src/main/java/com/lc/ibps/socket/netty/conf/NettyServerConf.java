/*
 * Mutable holder for the server settings. NettySocketComponent fills it through the full
 * constructor, and NettyServer fills it through the setters when none is passed.
 */
package com.lc.ibps.socket.netty.conf;

public class NettyServerConf {

	private int port;
	
	private Integer heartbeatMS;//客户端上报心跳的毫秒数
	/**
	 * Used as the all-idle timeout of the IdleStateHandler in the channel pipeline.
	 */
	private Integer timeoutMS;
	
	private Integer reconnectMaxNum;//webSocket自动重连接的最大次数
	private Integer reconnectMS;//webSocket自动重连等待间隔毫秒数
    
    /**
     * Leaves every Integer field null and the port 0, so the caller must set each value before
     * use.
     */
    public NettyServerConf() {
		super();
	}

	public NettyServerConf(int port, 
			Integer heartbeatMS, 
			Integer timeoutMS, Integer reconnectMaxNum, Integer reconnectMS) {
		super();
		this.port = port;
		this.heartbeatMS = heartbeatMS;
		this.timeoutMS = timeoutMS;
		this.reconnectMaxNum = reconnectMaxNum;
		this.reconnectMS = reconnectMS;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}


	public Integer getHeartbeatMS() {
		return heartbeatMS;
	}

	public void setHeartbeatMS(Integer heartbeatMS) {
		this.heartbeatMS = heartbeatMS;
	}

	public Integer getTimeoutMS() {
		return timeoutMS;
	}

	public void setTimeoutMS(Integer timeoutMS) {
		this.timeoutMS = timeoutMS;
	}

	public Integer getReconnectMaxNum() {
		return reconnectMaxNum;
	}

	public void setReconnectMaxNum(Integer reconnectMaxNum) {
		this.reconnectMaxNum = reconnectMaxNum;
	}

	public Integer getReconnectMS() {
		return reconnectMS;
	}

	public void setReconnectMS(Integer reconnectMS) {
		this.reconnectMS = reconnectMS;
	}
	
	
}
