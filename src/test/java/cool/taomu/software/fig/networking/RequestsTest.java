/*
 * Exercises the fluent Requests builder against the echo server. Each chain ends in execute, and
 * the echoed JSON body is parsed to see what actually went over the wire. ignoreContentType(true)
 * is needed throughout because the echo server answers application/json.
 */
package cool.taomu.software.fig.networking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import java.util.List;
import java.util.Map;
import org.jsoup.Connection;
import org.jsoup.UnsupportedMimeTypeException;
import org.junit.jupiter.api.Test;

class RequestsTest {
  static Map<String, Object> seen(final Connection.Response resp) {
    // Gson turns the JSON into a Map whose header values are lists.
    return new Gson().fromJson(resp.body(), Map.class);
  }

  @Test
  void getSendsQueryHeadersAndBasicAuth() {
    final Map<String, Object> got = seen(new Requests().get(EchoServer.BASE + "/list")
      .headers(Map.of("X-Token", "t1")).params(Map.of("q", "pen")).auth("ann:secret")
      .ignoreContentType(true).execute());
    assertEquals("GET", got.get("method"));
    assertEquals("/list?q=pen", got.get("uri"));
    final Map<String, List<String>> headers = (Map<String, List<String>>) got.get("headers");
    assertEquals(List.of("t1"), headers.get("X-token"));
    // auth is expected to send a Basic header whose credential is the Base64 form of the
    // user:password string.
    assertEquals(List.of("Basic YW5uOnNlY3JldA=="), headers.get("Authorization"));
  }

  @Test
  void postPutAndDeleteSendTheirVerbWithAFormBody() {
    final String url = EchoServer.BASE + "/items";
    // Map.of has no fixed iteration order, so each verb is checked on its own.
    final Map<String, Requests> sent = Map.of("POST", new Requests().post(url), "PUT", new Requests().put(url), "DELETE", new Requests().delete(url));
    for (final Map.Entry<String, Requests> verb : sent.entrySet()) {
      final Map<String, Object> got = seen(verb.getValue().params(Map.of("k", "v")).ignoreContentType(true).execute());
      assertEquals(verb.getKey(), got.get("method"));
      // For these verbs the params are expected as a form-encoded body, not a query.
      assertEquals("k=v", got.get("body"));
    }
  }

  @Test
  void jsonAnswerNeedsIgnoreContentType() {
    final String url = EchoServer.BASE + "/list";
    // jsoup rejects content types other than HTML and XML by default, throwing
    // UnsupportedMimeTypeException.
    assertThrows(UnsupportedMimeTypeException.class, () -> new Requests().get(url).execute());
    assertEquals(200, new Requests().get(url).ignoreContentType(true).execute().statusCode());
  }

  @Test
  void proxyReceivesTheAbsoluteUrl() {
    final HttpServer proxy = EchoServer.start();
    try {
      // The reserved .invalid domain never resolves, so only a request through the proxy can
      // succeed. Sent through a proxy, the request line carries the absolute URL, which the echo
      // server reports as the uri.
      final Map<String, Object> got = seen(new Requests().get("http://shop.invalid/list")
        .proxy("127.0.0.1", proxy.getAddress().getPort()).ignoreContentType(true).execute());
      assertEquals("http://shop.invalid/list", got.get("uri"));
    } finally {
      // stop(0) closes the server at once without waiting for open exchanges.
      proxy.stop(0);
    }
  }
}
