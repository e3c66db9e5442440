/*
 * Starts JDK HttpServer instances on an ephemeral loopback port. BASE starts one when the class is
 * first initialized. Tests may also call start for extra servers, which they must stop themselves.
 */
package cool.taomu.software.fig.networking;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Loopback HTTP server for the tests: answers JSON telling the method, URI, headers and body it
 * received; the path /missing answers 404. BASE is the address of one such server the tests share.
 */
class EchoServer {
  /**
   * Runs from class initialization and is never stopped, so it lives as long as the test JVM.
   */
  static final String BASE = base(start());

  static HttpServer start() {
    final HttpServer server;
    try {
      // Port 0 lets the OS pick a free port, and a backlog of 0 takes the system default.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    } catch (final IOException e) {
      throw new UncheckedIOException(e);
    }
    server.createContext("/", ex -> {
      final Map<String, Object> got = new LinkedHashMap<>();
      got.put("method", ex.getRequestMethod());
      got.put("uri", ex.getRequestURI().toString());
      // HttpServer normalizes header names to an initial capital with the rest lower case, which
      // is why tests look up names such as "Content-type" and "X-token".
      got.put("headers", new HashMap<>(ex.getRequestHeaders()));
      got.put("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      final byte[] out = new Gson().toJson(got).getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "application/json");
      // Only the status changes for /missing; the JSON body is still sent, with its exact length.
      ex.sendResponseHeaders("/missing".equals(ex.getRequestURI().getPath()) ? 404 : 200, out.length);
      ex.getResponseBody().write(out);
      ex.close();
    });
    server.start();
    return server;
  }

  static String base(final HttpServer server) {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }
}
