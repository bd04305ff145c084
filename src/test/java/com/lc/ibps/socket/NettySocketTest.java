/*
 * Starts the example host with socket.* settings passed as system properties, then drives the
 * server with real WebSocket clients and raw sockets. Each Client queues what its listener
 * receives: decoded IMData, text, "pong", "closed <code>" or an error. Tests then assert on that
 * arrival order through next(). Most tests share the server from startServer, while the idle and
 * disabled cases start their own contexts on fresh ports. CHANNEL_MAP is read directly to check
 * registration and cleanup.
 */
package com.lc.ibps.socket;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import com.lc.ibps.socket.api.IWebSocketService;
import com.lc.ibps.socket.example.SocketExample;
import com.lc.ibps.socket.netty.conf.NettyServerConf;
import com.lc.ibps.socket.netty.constant.NettyConstants;
import com.lc.ibps.socket.netty.constant.NettyConstants.DataType;
import com.lc.ibps.socket.netty.server.NettyServer;
import com.lc.ibps.socket.proto.IMDataProto.IMData;

import java.io.*;
import java.net.*;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/** 经示例宿主SocketExample的Spring上下文启动服务，用java.net.http.WebSocket作客户端 */
class NettySocketTest {

	static int port;
	static AnnotationConfigApplicationContext context;

	@BeforeAll
	static void startServer() throws Exception {
		port = freePort();
		// Each value is distinct, so the INIT_PARAM check can tell the three fields apart.
		context = start("socket.enabled=true", "socket.port=" + port, "socket.heartbeat-millis=1234",
				"socket.timeout-millis=20000", "socket.reconnect-max-num=7", "socket.reconnect-millis=4321");
	}

	@Test
	void connectExchangeAndClose() throws Exception {
		// The timeout is not sent to clients, so it is checked on the configuration bean.
		assertEquals(20000, context.getBean("genNettyServerConf", NettyServerConf.class).getTimeoutMS());
		Client client = connect(port, "clientId=a&token=t");
		IMData init = (IMData) client.next();
		assertEquals(DataType.INIT_PARAM.getCode(), init.getDataType());
		assertEquals(List.of(1234, 7, 4321), List.of(init.getHeartbeatMS(), init.getReconnectMaxNum(), init.getReconnectMS()));
		assertTrue(NettyConstants.CHANNEL_MAP.containsKey("a"));

		// The example service prefixes "echo: "; a binary request must come back as RESP_PARAM, a
		// text request as text.
		client.ws.sendBinary(ByteBuffer.wrap(data(DataType.MSG_PARAM, "hi").toByteArray()), true);
		assertEquals(data(DataType.RESP_PARAM, "echo: hi"), client.next());
		client.ws.sendText("yo", true);
		assertEquals("echo: yo", client.next());

		client.ws.sendClose(WebSocket.NORMAL_CLOSURE, "");
		// channelInactive runs after the close, so the registry check polls up to 50 times at 100
		// ms.
		assertEquals("closed 1000", client.next());
		for (int i = 0; i < 50 && NettyConstants.CHANNEL_MAP.containsKey("a"); i++) {
			Thread.sleep(100);
		}
		assertFalse(NettyConstants.CHANNEL_MAP.containsKey("a"));
	}

	@Test
	void handshakeRefusals() throws Exception {
		// One refusal per check: no query gives 4001, no clientId gives 4002, and a clientId
		// without a token fails the example auth with 4003.
		assertEquals("4001", status("/ws"));
		assertEquals("4002", status("/ws?token=t"));
		assertEquals("4003", status("/ws?clientId=b"));
	}

	@Test
	void pingHeartbeatAndIdleClose() throws Exception {
		int idlePort = freePort();
		start("socket.enabled=true", "socket.port=" + idlePort, "socket.timeout-millis=1000");
		Client client = connect(idlePort, "clientId=k&token=t");
		client.next();
		client.ws.sendPing(ByteBuffer.wrap(new byte[] { 1 }));
		assertEquals("pong", client.next());
		// Five heartbeats 400 ms apart keep the channel open for about two seconds, past the
		// one-second timeout; HEART_PARAM gets no reply, so the queue stays empty.
		for (int i = 0; i < 5; i++) {
			client.ws.sendBinary(ByteBuffer.wrap(data(DataType.HEART_PARAM, "").toByteArray()), true);
			Thread.sleep(400);
		}
		assertTrue(client.got.isEmpty());
		// Once the heartbeats stop, the idle close arrives as abnormal closure 1006.
		assertEquals("closed 1006", client.next());
	}

	@Test
	void disabledListensNowhereAndNullConfServesOn8888() throws Exception {
		int offPort = freePort();
		// Without socket.enabled=true nothing binds; the sleep gives a server thread time to bind
		// if one had started, before the connect must fail.
		IWebSocketService service = start("socket.port=" + offPort).getBean(IWebSocketService.class);
		Thread.sleep(1000);
		assertThrows(ConnectException.class, () -> new Socket("localhost", offPort).close());

		// With a null configuration the test expects port 8888 and a reconnect limit of 30.
		NettyServer.start(service, null);
		assertEquals(30, ((IMData) connect(8888, "clientId=n&token=t").next()).getReconnectMaxNum());
	}

	@Test
	void trafficIsLoggedAtDebug() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// System.err is swapped for a buffer during one connection and restored in finally; the
		// test expects the logging output to go there.
		System.setErr(new PrintStream(log, true));
		try {
			connect(port, "clientId=l&token=t").next();
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString().contains("DEBUG com.lc.ibps.socket.netty.handler.Slf4jLoggingHandler"));
		assertTrue(log.toString().contains("READ: "));
	}

	/**
	 * Properties only need to exist while the context refreshes; clearing them keeps these
	 * settings out of contexts that later tests start. Text after a second '=' would be lost.
	 */
	static AnnotationConfigApplicationContext start(String... settings) {
		for (String setting : settings) {
			System.setProperty(setting.split("=")[0], setting.split("=")[1]);
		}
		try {
			return SocketExample.start();
		} finally {
			for (String setting : settings) {
				System.clearProperty(setting.split("=")[0]);
			}
		}
	}

	static int freePort() throws IOException {
		// Binding port 0 makes the OS pick a free port, which is released on close so the server
		// can take it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static IMData data(DataType type, String content) {
		return IMData.newBuilder().setDataType(type.getCode()).setContent(content).build();
	}

	// 服务在自己的线程上绑定端口，连接失败时稍候重试
	static Client connect(int port, String query) throws Exception {
		Client client = new Client();
		// Makes up to 51 attempts 100 ms apart, and rethrows the last ExecutionException.
		for (int i = 0;; i++) {
			try {
				client.ws = HttpClient.newHttpClient().newWebSocketBuilder()
						.buildAsync(URI.create("ws://localhost:" + port + "/ws?" + query), client).get(5, SECONDS);
				return client;
			} catch (ExecutionException e) {
				if (i == 50) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	// 拒绝握手时返回的状态码
	static String status(String uri) throws IOException {
		try (Socket socket = new Socket("localhost", port)) {
			// A plain GET without upgrade headers is enough because refusals come before the
			// handshake; the second token of the status line is the code.
			socket.getOutputStream().write(("GET " + uri + " HTTP/1.1\r\nHost: localhost\r\n\r\n").getBytes());
			return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine().split(" ")[1];
		}
	}

	static class Client implements WebSocket.Listener {
		final BlockingQueue<Object> got = new LinkedBlockingQueue<>();
		WebSocket ws;

		Object next() throws InterruptedException {
			// Returns null if nothing arrives within five seconds.
			return got.poll(5, SECONDS);
		}

		@Override
		public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
			try {
				// Each binary frame is parsed as one whole IMData, which matches the server
				// sending one message per frame; a parse failure is queued as the exception.
				got.add(IMData.parseFrom(data));
			} catch (IOException e) {
				got.add(e);
			}
			// The java.net.http WebSocket delivers no further messages until request is called
			// again.
			ws.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
			got.add(data.toString());
			ws.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onPong(WebSocket ws, ByteBuffer message) {
			got.add("pong");
			ws.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
			got.add("closed " + code);
			return null;
		}

		@Override
		public void onError(WebSocket ws, Throwable error) {
			got.add(error);
		}
	}
}
