/*
 * Builds a refreshed Spring context that holds an echo IWebSocketService plus everything scanned
 * under the package, and returns it so tests can read beans. auth accepts any request whose first
 * token value is non-empty. onMessage answers every message with "echo: " followed by the message.
 */
package com.lc.ibps.socket.example;

import com.lc.ibps.socket.api.IWebSocketService;

import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 示例宿主：注册IWebSocketService，扫描com.lc.ibps.socket；socket.*设置取自系统属性
 */
public class SocketExample {

	public static void main(String[] args) {
		start();
	}

	public static AnnotationConfigApplicationContext start() {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		context.registerBean(IWebSocketService.class, () -> new IWebSocketService() {
			@Override
			public boolean auth(String clientId, Map<String, List<String>> params) {
				List<String> token = params.get("token");
				return token != null && !token.get(0).isEmpty();
			}

			@Override
			public String onMessage(String clientId, String message) {
				return "echo: " + message;
			}
		});
		context.scan("com.lc.ibps.socket");
		context.refresh();
		return context;
	}
}
