package com.belmenia.sdk.vendor.okhttp.internal;

import com.belmenia.sdk.vendor.okhttp.Request;
import com.belmenia.sdk.vendor.okhttp.Response;
import com.belmenia.sdk.vendor.okhttp.internal.http.CacheStrategy;

import java.io.IOException;
import java.net.CacheRequest;

/**
 * OkHttp's internal cache interface. Applications shouldn't implement this.
 */
public interface InternalCache {
  /**
   * Looks up a stored response for this request.
   */
  Response get(Request request) throws IOException;
  /**
   * Stores this response; the returned CacheRequest is where its body is written.
   */
  CacheRequest put(Response response) throws IOException;

  /**
   * Remove any cache entries for the supplied {@code request}. This is invoked
   * when the client invalidates the cache, such as when making POST requests.
   */
  void remove(Request request) throws IOException;

  /**
   * Handles a conditional request hit by updating the stored cache response
   * with the headers from {@code network}. The cached response body is not
   * updated.
   */
  void update(Response cached, Response network) throws IOException;

  /**
   * Counts a conditional request that the cache answered.
   */
  void trackConditionalCacheHit();

  /**
   * Records which cache strategy was chosen for a response.
   */
  void trackResponse(CacheStrategy cacheStrategy);
}
