/*
 * Checks HttpClientUtils.call against the shared echo server by decoding its JSON answer into a
 * Map and comparing the method, URI, headers and body the server saw.
 */
package cool.taomu.software.fig.networking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class HttpClientUtilsTest {
  /**
   * Fills the Request fields directly and asks for a Map, so the echo JSON comes back as nested
   * maps and lists; the cast is unchecked.
   */
  static Map<String, Object> call(final HttpClientUtils.Request.Type type, final String path, final Object value) {
    final HttpClientUtils.Request req = new HttpClientUtils.Request();
    req.type = type;
    req.url = EchoServer.BASE + path;
    req.value = value;
    req.returnType = Map.class;
    return (Map<String, Object>) HttpClientUtils.call(req);
  }

  @Test
  void postSendsValueAsJsonAndParsesTheAnswer() {
    final Map<String, Object> got = call(HttpClientUtils.Request.Type.POST, "/items", Map.of("name", "pen"));
    assertEquals("POST", got.get("method"));
    assertEquals("/items", got.get("uri"));
    assertEquals("{\"name\":\"pen\"}", got.get("body"));
    final Map<String, List<String>> headers = (Map<String, List<String>>) got.get("headers");
    // startsWith allows a charset parameter after the media type.
    assertTrue(headers.get("Content-type").get(0).startsWith("application/json"));
  }

  @Test
  void putAndDeleteSendTheJsonUnderTheirOwnVerb() {
    for (final HttpClientUtils.Request.Type type : List.of(HttpClientUtils.Request.Type.PUT, HttpClientUtils.Request.Type.DELETE)) {
      final Map<String, Object> got = call(type, "/items/1", Map.of("name", "pen"));
      assertEquals(type.name(), got.get("method"));
      assertEquals("{\"name\":\"pen\"}", got.get("body"));
    }
  }

  @Test
  void getTurnsAMapIntoAnEncodedQueryAndNullTypeIsGet() {
    final Map<String, Object> got = call(HttpClientUtils.Request.Type.GET, "/list", Map.of("q", "a é"));
    assertEquals("GET", got.get("method"));
    // The space is encoded as '+' and é as its two UTF-8 bytes, percent-encoded.
    assertEquals("/list?q=a+%C3%A9", got.get("uri"));
    // A null type is expected to act as GET, and a value that is not a Map adds no query.
    final Map<String, Object> untyped = call(null, "/list", "ignored");
    assertEquals("GET", untyped.get("method"));
    assertEquals("/list", untyped.get("uri"));
  }

  @Test
  void notFoundBodyIsStillParsed() {
    // A 404 is expected to be parsed like any answer rather than raise an error.
    assertEquals("/missing", call(HttpClientUtils.Request.Type.GET, "/missing", null).get("uri"));
  }
}
