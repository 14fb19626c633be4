package com.talverex.app.util;

/**
 * Allows only the active browser upload request's selected cache file to proceed. A ticket is
 * valid only while it is the active one, the state is open and its browser and cache match.
 */
public final class BrowserUploadRequestState<Browser, Cache> {
  /**
   * Tickets are compared by reference, and their browser and cache by ==, not equals.
   */
  public static final class Ticket<Browser, Cache> {
    private final Browser browser;
    private final Cache cache;
    private Ticket(Browser browser, Cache cache) { this.browser = browser; this.cache = cache; }
  }
  private Ticket<Browser, Cache> active;
  private boolean closed;
  public synchronized Ticket<Browser, Cache> begin(Browser browser, Cache cache) {
    if (closed || browser == null || cache == null) throw new IllegalStateException("UPLOAD_REQUEST_STATE");
    // Replaces any earlier ticket, which stops owning from this point.
    active = new Ticket<>(browser, cache);
    return active;
  }
  public synchronized void invalidate() { active = null; }
  public synchronized boolean owns(Ticket<Browser, Cache> ticket, Browser browser, Cache cache) {
    return !closed && ticket != null && active == ticket && ticket.browser == browser
        && ticket.cache == cache;
  }
  /**
   * A stale ticket leaves a newer active ticket untouched.
   */
  public synchronized void finish(Ticket<Browser, Cache> ticket) { if (active == ticket) active = null; }
  /**
   * Closing is permanent; later begin calls throw and owns is always false.
   */
  public synchronized void close() { closed = true; active = null; }
}
