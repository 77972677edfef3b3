package com.belmenia.sdk.vendor.okhttp.internal.spdy;

import com.belmenia.sdk.vendor.okhttp.Protocol;
import com.belmenia.sdk.vendor.okio.BufferedSink;
import com.belmenia.sdk.vendor.okio.BufferedSource;

/**
 * Logic governing a single protocol such as HTTP 2.0 or SPDY 3.
 */
public interface Variant {

  /**
   * @param client true if this entity is on the client-side of the connection.
   */
  FrameReader newReader(BufferedSource source, boolean client);

  /**
   * @param client true if this entity is on the client-side of the connection.
   */
  FrameWriter newWriter(BufferedSink sink, boolean client);

  /** Returns the highest readable frame size. */
  int maxFrameSize();

  /**
   * Returns the protocol whose frames this variant's newReader and newWriter handle.
   */
  Protocol getProtocol();
}
