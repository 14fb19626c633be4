/*
 * Forwards WebView audio-capture permission requests to a BrowserMicrophone decision and then
 * grants or denies each one, with at most one request pending at a time. A revision counter, the
 * owner check and the trusted-origin check decide whether a request or its later answer is still
 * current, and cancel bumps the revision so late answers are denied.
 */
package com.talverex.app.ui;

import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import com.talverex.app.util.MicrophonePolicy;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** Routes one WebKit audio capture request at a time through the browser microphone decision. */
final class WebViewMicrophone {
  private final BrowserMicrophone microphone;
  private final WebView view;
  private final Supplier<String> base;
  private final BooleanSupplier ownerCurrent;
  /**
   * The request awaiting a decision; any request arriving while this is set is denied at once.
   */
  private PermissionRequest pending;
  /**
   * Captured when a request arrives and compared again when it is answered; only cancel changes
   * it.
   */
  private long revision;

  WebViewMicrophone(
      BrowserMicrophone microphone,
      WebView view,
      Supplier<String> base,
      BooleanSupplier ownerCurrent) {
    this.microphone = microphone;
    this.view = view;
    this.base = base;
    this.ownerCurrent = ownerCurrent;
  }

  private static void deny(PermissionRequest request) {
    try {
      request.deny();
    } catch (RuntimeException ignored) {
      // The request may already be gone.
    }
  }

  private boolean current(long expected) {
    return revision == expected
        && ownerCurrent.getAsBoolean()
        && MicrophonePolicy.trustedOrigin(view.getUrl(), base.get());
  }

  void request(PermissionRequest request) {
    long expected = revision;
    // Leaving origin null while another request is pending makes the check below deny the
    // newcomer.
    Uri origin = pending == null && request.getOrigin() != null
        ? request.getOrigin()
        : null;
    if (origin == null
        || !MicrophonePolicy.audioOnly(request.getResources())
        || !current(expected)) {
      deny(request);
      return;
    }
    pending = request;
    microphone.request(
        origin.toString(),
        base.get(),
        () -> pending == request && current(expected),
        granted -> {
          // The answer is checked again, since the page may have navigated, lost its owner or been
          // cancelled since the request arrived.
          boolean stagedGrant = granted.booleanValue()
              && pending == request
              && current(expected);
          // Clears pending only while it still refers to this request, so an answer for an old
          // request cannot drop a newer one.
          if (pending == request) pending = null;
          if (!stagedGrant) {
            deny(request);
            return;
          }
          try {
            // Grant audio capture only.
            request.grant(new String[] {android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE});
          } catch (RuntimeException ignored) {
            // The request may already be gone.
            deny(request);
          }
        });
  }

  void cancelled(PermissionRequest request) {
    if (pending == request) cancel();
  }

  void cancel() {
    // Bumping the revision makes callbacks for the old request stale.
    revision++;
    microphone.cancel();
    pending = null;
  }
}
