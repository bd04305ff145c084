/*
 * Shared static state for the socket server: frame data types, custom WebSocket status codes, a
 * concurrent map of client contexts keyed by string, and a thread pool for message callbacks. The
 * pool has zero core threads, at most 100 threads and a SynchronousQueue, so tasks are never
 * queued. Each task needs a free or new thread, and the 101st concurrent task is rejected.
 */
package com.lc.ibps.socket.netty.constant;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class NettyConstants {
	
	//数据类型定义
    public enum DataType{
    	/**
    	 * Codes differ from declaration order (HEART_PARAM has ordinal 0 but code 4), so match
    	 * frames on getCode, not ordinal.
    	 */
    	HEART_PARAM(4,"心跳类型"), INIT_PARAM(1,"初始化参数"), MSG_PARAM(2,"消息体参数"), RESP_PARAM(3,"应答参数");
    	
    	private int code;
    	private String name;
    	
    	private DataType(int code, String name) {
    		this.code = code;
    		this.name = name;
    	}
    	
    	public int getCode() {
    		return code;
    	}
    	public void setCode(int code) {
    		this.code = code;
    	}
    	public String getName() {
    		return name;
    	}
    	public void setName(String name) {
    		this.name = name;
    	}
    	
    }
    
    
	//websocket自定义状态码
	public static final HttpResponseStatus URI_BAD_REQUEST = new HttpResponseStatus(4001,"Request URI format exception!!!");//URI格式异常
	/**
	 * 4001–4003 lie outside the standard HTTP range and are meant as custom WebSocket codes.
	 */
	public static final HttpResponseStatus PARAM_BAD_REQUEST = new HttpResponseStatus(4002,"Request parameter exception!!!");//请求参数异常
	public static final HttpResponseStatus AUTH_BAD_REQUEST = new HttpResponseStatus(4003,"Request no auth exception!!!");//请求校验未通过异常
    
    /** 存放客户端连接Channel对象  */
    public final static Map<String, ChannelHandlerContext> CHANNEL_MAP = new ConcurrentHashMap<>();

    /**
     * 消息回调处理线程池
     * */
    public static final ExecutorService MSG_HANDLE_THREAD_POOL =  new ThreadPoolExecutor(0,100,60, TimeUnit.SECONDS,new SynchronousQueue<>());
    
}
