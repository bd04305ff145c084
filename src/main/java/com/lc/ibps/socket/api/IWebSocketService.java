package com.lc.ibps.socket.api;

import java.util.List;
import java.util.Map;

/**
 * 业务处理接口，由宿主项目实现并注册为Spring Bean
 */
public interface IWebSocketService {

	/**
	 * 握手校验，params为请求URI的参数
	 */
	boolean auth(String clientId, Map<String, List<String>> params);

	/**
	 * 客户端消息处理，返回值不为null时作为应答发回客户端
	 */
	String onMessage(String clientId, String message);
}
