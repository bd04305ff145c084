/*
 * Hands Netty's LoggingHandler a fixed logger name and a caller-chosen level; a test looks for
 * this name in DEBUG output.
 */
package com.lc.ibps.socket.netty.handler;

import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

/**
 * Netty的LoggingHandler，以本类名经SLF4J打印通道事件和原始报文
 */
public class Slf4jLoggingHandler extends LoggingHandler {

	public Slf4jLoggingHandler(LogLevel level) {
		super(Slf4jLoggingHandler.class, level);
	}
}
