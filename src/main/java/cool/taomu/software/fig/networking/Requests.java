/*
 * Fluent wrapper around a jsoup Connection. Calling get, post, put or delete goes through request,
 * which creates the connection and sets its method. headers, params, auth, proxy and
 * ignoreContentType then configure that connection, and execute sends it. Because the
 * configuration methods use the connection field that request sets, one of the method calls must
 * come first. Each setter returns this so calls can be chained.
 */
package cool.taomu.software.fig.networking;

import cool.taomu.software.fig.crypto.Base64;

import java.net.URL;
import java.util.Map;
import java.util.Set;

import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.InputOutput;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public class Requests {
  private Connection connection;
  
  /**
   * Sends a sample GET, then prints the response charset, status, final URL, cookies and
   * content-type header.
   */
  public static void main(final String[] args) {
    final Requests req = new Requests().get(
      "https://blog.example/article/details/1");
    final Connection.Response resp = req.execute();
    String _charset = resp.charset();
    InputOutput.<String>println(_charset);
    int _statusCode = resp.statusCode();
    InputOutput.<Integer>println(Integer.valueOf(_statusCode));
    URL _url = resp.url();
    InputOutput.<URL>println(_url);
    Map<String, String> _cookies = resp.cookies();
    InputOutput.<Map<String, String>>println(_cookies);
    String _header = resp.header("content-type");
    InputOutput.<String>println(_header);
  }
  
  public Requests headers(final Map<String, String> headers) {
    // A null map leaves the connection unchanged; each entry is set as a request header.
    if ((headers != null)) {
      final Set<Map.Entry<String, String>> entries = headers.entrySet();
      for (final Map.Entry<String, String> kv : entries) {
        String _key = kv.getKey();
        String _value = kv.getValue();
        this.connection.header(_key, _value);
      }
    }
    return this;
  }
  
  public Requests params(final Map<String, String> params) {
    // jsoup sends these pairs in the query string for GET and in the body for POST.
    if ((params != null)) {
      final Set<Map.Entry<String, String>> entries = params.entrySet();
      for (final Map.Entry<String, String> kv : entries) {
        String _key = kv.getKey();
        String _value = kv.getValue();
        this.connection.data(_key, _value);
      }
    }
    return this;
  }
  
  public Requests auth(final String auth) {
    try {
      if ((auth != null)) {
        // The bytes use the platform default charset.
        byte[] _bytes = auth.getBytes();
        // The bytes returned by the Base64 class's encode are read as UTF-8 and placed after
        // "Basic ".
        final Base64 base64 = new Base64(_bytes);
        final byte[] encoded = base64.encode();
        String _string = new String(encoded, "UTF-8");
        this.connection.header("Authorization", ("Basic " + _string));
      }
      return this;
    } catch (Throwable _e) {
      throw Exceptions.sneakyThrow(_e);
    }
  }
  
  public Requests proxy(final String host, final int port) {
    this.connection.proxy(host, port);
    return this;
  }
  
  public Connection.Response execute() {
    try {
      // Checked IOExceptions from jsoup are rethrown unchecked.
      return this.connection.execute();
    } catch (Throwable _e) {
      throw Exceptions.sneakyThrow(_e);
    }
  }
  
  public Requests get(final String url) {
    return this.request("get", url);
  }
  
  public Requests post(final String url) {
    return this.request("post", url);
  }
  
  public Requests put(final String url) {
    return this.request("put", url);
  }
  
  public Requests delete(final String url) {
    return this.request("delete", url);
  }
  
  public Requests ignoreContentType(final boolean b) {
    // Passing true lets jsoup accept non-HTML responses, such as JSON, instead of rejecting their
    // content type.
    this.connection.ignoreContentType(b);
    return this;
  }
  
  public Connection getConnection() {
    return this.connection;
  }
  
  /**
   * Each call starts a new connection, so headers, params, auth and proxy set earlier are dropped.
   */
  public Requests request(final String method, final String url) {
    Connection _connect = Jsoup.connect(url);
    this.connection = _connect;
    // The method name is upper-cased to match the enum, so "get" maps to GET. An unknown name
    // makes valueOf throw IllegalArgumentException.
    this.connection.method(Connection.Method.valueOf(method.toUpperCase()));
    return this;
  }
}
