// Stand-in for the demo's blog host (blog.example), not that site: it lets Requests.main run on
// this machine. JDK only. Run: java stubs/BlogServer.java KEYSTORE PASSWORD
// HTTPS on 127.0.0.1:443 (needs root) with the given PKCS12 keystore. GET /article/details/{id}
// answers a small HTML page whose title carries the id and sets a session cookie; other paths 404.
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BlogServer {
  public static void main(final String[] args) throws Exception {
    final char[] password = args[1].toCharArray();
    final KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(args[0])) {
      keys.load(in, password);
    }
    final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, password);
    final SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(kmf.getKeyManagers(), null, null);
    final HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    final Pattern article = Pattern.compile("/article/details/(\\w+)");
    server.createContext("/", ex -> {
      final Matcher m = article.matcher(ex.getRequestURI().getPath());
      if (!m.matches()) {
        ex.sendResponseHeaders(404, -1);
        ex.close();
        return;
      }
      final byte[] page = ("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>Article " + m.group(1)
        + "</title></head><body><h1>Article " + m.group(1) + "</h1></body></html>").getBytes(StandardCharsets.UTF_8);
      ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
      ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + UUID.randomUUID() + "; Path=/; HttpOnly");
      ex.sendResponseHeaders(200, page.length);
      ex.getResponseBody().write(page);
      ex.close();
    });
    server.start();
  }
}
