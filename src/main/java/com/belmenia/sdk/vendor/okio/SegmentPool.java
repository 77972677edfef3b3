package com.belmenia.sdk.vendor.okio;

/**
 * A collection of unused segments, necessary to avoid GC churn and zero-fill.
 * This pool is a thread-safe static singleton.
 */
final class SegmentPool {
  /** The maximum number of bytes to pool. */
  static final long MAX_SIZE = 64 * 1024; // 64 KiB.

  /** Singleton instance of the pool. */
  static final SegmentPool INSTANCE = new SegmentPool();

  /** Singly-linked list of segments. */
  private Segment next;

  /** Total bytes in this pool. */
  long byteCount;

  /**
   * Private: the pool is used only through INSTANCE.
   */
  private SegmentPool() {
  }

  /** Returns a new or reused segment. */
  Segment take() {
    synchronized (this) {
      if (next != null) {
        Segment result = next;
        next = result.next;
        result.next = null;
        // Every pooled segment counts as 2048 bytes, so MAX_SIZE of 65536 allows at most 32
        // segments.
        byteCount -= 2048;
        return result;
      }
    }
    return new Segment(); // Pool is empty. Don't zero-fill!
  }

  /** Recycle {@code segment}. */
  void recycle(Segment segment) {
    // Only segments unlinked from any list may be pooled, because next is reused as the pool's
    // link.
    if (segment.next != null || segment.prev != null) throw new IllegalArgumentException();

    synchronized (this) {
      if (byteCount + 2048 > MAX_SIZE) return; // Pool is full.
      byteCount += 2048;
      segment.next = next;
      // Cleared so a reused segment starts empty.
      segment.pos = segment.limit = 0;
      next = segment;
    }
  }
}
