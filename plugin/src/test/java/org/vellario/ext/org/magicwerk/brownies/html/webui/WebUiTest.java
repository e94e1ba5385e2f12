package org.vellario.ext.org.magicwerk.brownies.html.webui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mockStatic;

import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.vellario.ext.org.magicwerk.brownies.html.HtmlElement;
import org.vellario.ext.org.magicwerk.brownies.html.ReportTools;
import org.vellario.ext.org.magicwerk.brownies.html.webui.WebUi.AddMode;
import org.vellario.ext.org.magicwerk.brownies.html.webui.WebUi.WebSocketMessage;

class WebUiTest {

	/** Stands in for the browser page: connects to the WebUi server and records its messages */
	static class Page extends WebSocketClient {
		BlockingQueue<String> received = new LinkedBlockingQueue<>();

		Page(int port) {
			super(URI.create("ws://127.0.0.1:" + port));
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
		}

		@Override
		public void onMessage(String message) {
			received.add(message);
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
		}

		@Override
		public void onError(Exception ex) {
		}
	}

	/** Filled by the page's thread once it is connected */
	BlockingQueue<Page> pages = new LinkedBlockingQueue<>();

	/** Connects a page once the server listens, as a browser loading the page would */
	void connectPage(int port) {
		try {
			for (int i = 0; i < 50; i++) {
				Page p = new Page(port);
				if (p.connectBlocking()) {
					pages.add(p);
					return;
				}
				Thread.sleep(100);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Starts the WebUi, the browser it shows the page in connects a page */
	void start(WebUi webUi) {
		try (MockedStatic<ReportTools> rt = mockStatic(ReportTools.class)) {
			rt.when(() -> ReportTools.showHtmlFile(anyString())).thenAnswer(inv -> {
				new Thread(() -> connectPage(webUi.getPort())).start();
				return null;
			});
			webUi.start();
			rt.verify(() -> ReportTools.showHtmlFile(webUi.getWebFile()));
		}
	}

	@Test
	void drivesPage() throws Exception {
		WebUi webUi = new WebUi() {
			@Override
			public String getHtmlSource() {
				return "<html><head><script><![CDATA[" + getJsSource() + "]]></script></head><body></body></html>";
			}
		};
		start(webUi);
		assertTrue(webUi.isStarted());
		Page page = pages.poll(5, TimeUnit.SECONDS);
		Path file = Path.of(webUi.getWebFile());
		String html = Files.readString(file);
		Files.delete(file);
		assertTrue(html.startsWith("<html><head><script>/*<![CDATA[*/let WS_PORT = " + webUi.getPort() + "\n"), html);
		assertTrue(html.contains("new WebSocket(\"ws://localhost:\" + WS_PORT)"), html);

		webUi.addCssText("p { color: red }");
		webUi.addHtml(new HtmlElement("p").addText("Hi"), "#main", AddMode.APPEND);
		webUi.executeJs("sendMessage({type: 'clicked'})");
		assertEquals("{\"type\":\"addCss\",\"text\":\"p { color: red }\"}", page.received.poll(5, TimeUnit.SECONDS));
		assertEquals("{\"type\":\"addHtml\",\"html\":\"<p>Hi</p>\",\"target\":\"#main\",\"mode\":\"append\"}",
				page.received.poll(5, TimeUnit.SECONDS));
		assertEquals("{\"type\":\"executeJs\",\"src\":\"sendMessage({type: 'clicked'})\"}", page.received.poll(5, TimeUnit.SECONDS));

		page.send("{\"type\":\"clicked\"}");
		webUi.setMaxWaitMessages(5000);
		assertEquals("{\"type\":\"clicked\"}", webUi.readMessage().getJson().toString());

		// A page reload (CLOSE, then OPEN) ends the wait for reconnect
		webUi.maxReconnectTime = 1;
		webUi.addWebSocketMessage(new WebSocketMessage(WebSocketMessage.Type.CLOSE, null));
		webUi.addWebSocketMessage(new WebSocketMessage(WebSocketMessage.Type.OPEN, null));
		webUi.setMaxWaitMessages(1);
		assertNull(webUi.readMessage());

		// A CLOSE without reconnect in time fails the read at the deadline, though messages are waited for without limit
		webUi.addWebSocketMessage(new WebSocketMessage(WebSocketMessage.Type.CLOSE, null));
		webUi.setMaxWaitMessages(Integer.MAX_VALUE);
		assertThrows(IllegalArgumentException.class, () -> assertTimeoutPreemptively(Duration.ofSeconds(10), () -> webUi.readMessage()));
		webUi.setMaxWaitMessages(50);

		// Stop, then start again on the same fixed port, which a connection closed by stop holds in TIME-WAIT;
		// the reconnect deadline of the stopped connection is gone
		webUi.setPort(webUi.getPort());
		Socket other = new Socket(InetAddress.getLoopbackAddress(), webUi.getPort());
		webUi.stop();
		other.close();
		assertFalse(webUi.isStarted());
		start(webUi);
		assertTrue(webUi.isStarted());
		assertNull(webUi.readMessage());
		pages.poll(5, TimeUnit.SECONDS).closeBlocking();
		webUi.stop();
		Files.delete(Path.of(webUi.getWebFile()));
	}
}
