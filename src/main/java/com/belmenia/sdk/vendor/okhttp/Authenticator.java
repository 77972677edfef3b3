package com.belmenia.sdk.vendor.okhttp;

import java.io.IOException;
import java.net.Proxy;

/**
 * Authenticates a proxy or origin web server in response to an unauthorized
 * request by supplying the necessary {@code Authorization} or
 * {@code Proxy-Authorization} headers. Implementations should check if the
 * failed request included their authorization preemptively and avoid repeating
 * it if so.
 *
 * <ul>
 * <li>Provide credentials for the proxy request with
 *     {@link Credentials#basic basic authentication}:
 * <pre>   {@code
 *   Authenticator proxyAuthenticator = new Authenticator() {
 *       public Request authenticateProxy(Proxy proxy, Response response) {
 *           String credential = Credentials.basic(...);
 *           return response.request.newBuilder()
 *               .header("Proxy-Authorization", credential)
 *               .build();
 *       }
 *       ...
 *   };
 * }</pre>
 * <li>Skip authentication if the failed request already had credentials:
 * <pre>   {@code
 *   Authenticator proxyAuthChecker = new Authenticator() {
 *       public Request authenticateProxy(Proxy proxy, Response response) {
 *           if (response.request().header("Proxy-Authorization") != null) {
 *               return null; // Give up, we've already failed to authenticate.
 *           }
 *           ...
 *       }
 *       ...
 *   };
 * }</pre>
 * <li>Retry the proxy request with digest authentication:
 * <pre>   {@code
 *   Authenticator digestAuthenticator = new Authenticator() {
 *       public Request authenticateProxy(Proxy proxy, Response response) {
 *           String authorization = ...
 *           return response.request.newBuilder()
 *               .header("Proxy-Authorization", authorization)
 *               .build();
 *       }
 *       ...
 *   };
 * }</pre>
 * <li>Provide credentials for the origin request:
 * <pre>   {@code
 *   Authenticator originAuthenticator = new Authenticator() {
 *       public Request authenticate(Proxy proxy, Response response) {
 *           String credential = Credentials.basic(...);
 *           return response.request.newBuilder()
 *               .header("Authorization", credential)
 *               .build();
 *       }
 *       ...
 *   };
 * }</pre>
 * </ul>
 */
public interface Authenticator {
  /**
   * Returns a request that includes a credential to satisfy an authentication
   * challenge in {@code response}. Returns null if the challenge cannot be
   * satisfied.
   */
  Request authenticate(Proxy proxy, Response response) throws IOException;

  /**
   * Returns a request that includes a credential to satisfy an authentication
   * challenge in {@code response}. Returns null if the challenge cannot be
   * satisfied.
   */
  Request authenticateProxy(Proxy proxy, Response response) throws IOException;
}
