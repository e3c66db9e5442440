/*
 * Sends one blocking HTTP request with OkHttp, as described by a Request holder, and parses the
 * response body as JSON into the requested class with Gson. POST, PUT and DELETE send the value
 * serialized as a JSON body. GET, or a null type, sends no body and turns a Map value into a query
 * string through mapToUrlParam. Each call builds its own OkHttpClient, so calls share no state.
 * Checked exceptions are rethrown unchecked through sneakyThrow.
 */
package cool.taomu.software.fig.networking;

import com.google.gson.Gson;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.eclipse.xtext.xbase.lib.CollectionLiterals;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;

@SuppressWarnings("all")
public class HttpClientUtils {
  /**
   * Mutable holder with public fields. A null type is handled the same way as GET.
   */
  public static class Request {
    public enum Type {
      POST,
      
      GET,
      
      PUT,
      
      DELETE;
    }
    
    public HttpClientUtils.Request.Type type;
    
    public String url;
    
    public Object value;
    
    /**
     * The class Gson deserializes the response body into.
     */
    public Class<?> returnType;
  }
  
  public static Object call(final HttpClientUtils.Request req) {
    try {
      final MediaType jsonType = MediaType.parse("application/json;charset=UTF-8");
      final OkHttpClient client = new OkHttpClient();
      okhttp3.Request request = null;
      if (req.type!=null) {
        switch (req.type) {
          case POST:
            // Gson serializes a null value as the JSON text null.
            final RequestBody body = RequestBody.create(new Gson().toJson(req.value), jsonType);
            okhttp3.Request.Builder _builder = new okhttp3.Request.Builder();
            okhttp3.Request.Builder _url = _builder.url(req.url);
            okhttp3.Request _build = _url.post(body).build();
            request = _build;
            break;
          case GET:
            String _xifexpression = null;
            // For GET, a value that is not a Map is ignored, and the URL is used as given.
            if ((req.value instanceof Map<?,?>)) {
              _xifexpression = HttpClientUtils.mapToUrlParam(req.url, ((Map<String, Object>) req.value));
            } else {
              _xifexpression = req.url;
            }
            final String url = _xifexpression;
            okhttp3.Request.Builder _builder_1 = new okhttp3.Request.Builder();
            okhttp3.Request.Builder _url_1 = _builder_1.url(url);
            okhttp3.Request _build_1 = _url_1.build();
            request = _build_1;
            break;
          case PUT:
            final RequestBody putBody = RequestBody.create(new Gson().toJson(req.value), jsonType);
            okhttp3.Request.Builder putBuilder = new okhttp3.Request.Builder();
            okhttp3.Request.Builder _url_2 = putBuilder.url(req.url);
            okhttp3.Request _build_2 = _url_2.put(putBody).build();
            request = _build_2;
            break;
          case DELETE:
            final RequestBody deleteBody = RequestBody.create(new Gson().toJson(req.value), jsonType);
            okhttp3.Request.Builder deleteBuilder = new okhttp3.Request.Builder();
            okhttp3.Request.Builder _url_3 = deleteBuilder.url(req.url);
            okhttp3.Request _build_3 = _url_3.delete(deleteBody).build();
            request = _build_3;
            break;
        }
      } else {
        // With no type set, the request is built exactly like the GET case.
        String _xifexpression_1 = null;
        if ((req.value instanceof Map<?,?>)) {
          _xifexpression_1 = HttpClientUtils.mapToUrlParam(req.url, ((Map<String, Object>) req.value));
        } else {
          _xifexpression_1 = req.url;
        }
        final String url_1 = _xifexpression_1;
        okhttp3.Request.Builder _builder_1 = new okhttp3.Request.Builder();
        okhttp3.Request.Builder _url_1 = _builder_1.url(url_1);
        okhttp3.Request _build_1 = _url_1.build();
        request = _build_1;
      }
      // Blocks until the response arrives. IOExceptions escape unchecked through the outer catch.
      final Response response = client.newCall(request).execute();
      final boolean successful = response.isSuccessful();
      // The status code is printed only for 2xx responses, but the body is parsed whatever the
      // status.
      if (successful) {
        System.out.println(response.code());
      }
      final Gson gson = new Gson();
      // The body stream is read once here into a string before parsing.
      return gson.fromJson(response.body().string(), req.returnType);
    } catch (Throwable _e) {
      throw Exceptions.sneakyThrow(_e);
    }
  }
  
  public static String mapToUrlParam(final String url, final Map<String, Object> value) {
    try {
      final Vector<Object> params = new Vector<Object>();
      Set<String> _keySet = value.keySet();
      for (final String kv : _keySet) {
        // Only values are URL-encoded; keys are inserted as they are. A null value becomes the
        // text "null".
        String _string = String.valueOf(value.get(kv));
        final String ps = URLEncoder.encode(_string, "UTF-8");
        String _join = IterableExtensions.join(Collections.<String>unmodifiableList(CollectionLiterals.<String>newArrayList(kv, ps)), "=");
        params.add(_join);
      }
      String _join_1 = IterableExtensions.join(params, "&");
      return IterableExtensions.join(Collections.<String>unmodifiableList(CollectionLiterals.<String>newArrayList(url, _join_1)), (url.contains("?") ? "&" : "?"));
    } catch (Throwable _e) {
      throw Exceptions.sneakyThrow(_e);
    }
  }
}
