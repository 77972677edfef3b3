/*
 * Receives either the response to a request or the failure.
 */
package com.belmenia.sdk.vendor.okhttp;

import java.io.IOException;

public interface Callback {
  void onFailure(Request request, Throwable throwable);

  void onResponse(Response response) throws IOException;
}
