/*
 * Implements Surface with a WebView that accepts navigation only to the restore document on the
 * base of the last loaded URL, plus the root page while authenticating. load records that base and
 * the configuration, then navigates. onPageFinished moves an authenticated root page on to the
 * restore document, then dispatches a start event carrying the configuration once per load. A
 * renderer crash or close retires the view, and retire runs at most once.
 */
package com.talverex.app.ui;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.talverex.app.util.WebPreviewPolicy;

import org.json.JSONObject;

final class BrowserOriginRestoreWebView implements BrowserOriginRestoreActivity.Surface {
  private WebView view;
  private String base;
  private String configuration;
  /**
   * Set once the start event has been dispatched for the current load, so later finished-page
   * callbacks do not send it again.
   */
  private boolean delivered;
  /**
   * True while a load that started at the root path is still passing through authentication.
   * During that time the root path also counts as allowed.
   */
  private boolean authenticating;
  private boolean closed;

  BrowserOriginRestoreWebView(Context context) {
    view = new WebView(context);
    view.getSettings().setJavaScriptEnabled(true);
    view.getSettings().setDomStorageEnabled(true);
    view.getSettings().setAllowFileAccess(false);
    view.getSettings().setAllowContentAccess(false);
    view.getSettings().setAllowFileAccessFromFileURLs(false);
    view.getSettings().setAllowUniversalAccessFromFileURLs(false);
    view.setWebViewClient(
        new WebViewClient() {
          @Override
          public boolean onRenderProcessGone(
              WebView webView, RenderProcessGoneDetail detail) {
            // Returning true tells WebView the crash was handled, so the app process is not
            // killed. The renderer is already gone, so retire does not stop loads.
            if (webView != view) return true;
            retire(false);
            if (context instanceof BrowserOriginRestoreActivity) {
              ((BrowserOriginRestoreActivity) context).rendererGone(
                  BrowserOriginRestoreWebView.this);
            }
            return true;
          }

          @Override
          public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Returning true blocks any navigation that allowed rejects, so the page cannot leave
            // the restore document or the authentication root.
            return !allowed(url);
          }

          @Override
          public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            return !allowed(request.getUrl().toString());
          }

          @Override
          public void onPageFinished(WebView webView, String url) {
            if (closed) return;
            // Once the root authentication page has loaded, continue to the restore document.
            if (authenticating
                && WebPreviewPolicy.sameService(base, webView.getUrl())
                && "/".equals(Uri.parse(webView.getUrl()).getPath())
                && Uri.parse(webView.getUrl()).getEncodedQuery() == null) {
              authenticating = false;
              // Only a root page with no query counts as finished authentication. One query-free
              // root page sends the view on to the restore document.
              webView.loadUrl(base + "__dsha/browser-origin-restore");
              return;
            }
            if (closed
                || delivered
                || !allowed(url)
                || !allowed(webView.getUrl())
                || !"/__dsha/browser-origin-restore".equals(Uri.parse(webView.getUrl()).getPath()))
              return;
            delivered = true;
            // The event fires only if the page marks its body with data-dsha-origin-restore set to
            // 1. The configuration is passed as a quoted JSON string in the event detail.
            webView.evaluateJavascript(
                "if(document.body?.dataset.dshaOriginRestore==='1')"
                    + "window.dispatchEvent(new CustomEvent('dsha-origin-restore-start',"
                    + "{detail:"
                    + JSONObject.quote(configuration)
                    + "}));",
                null);
          }
        });
  }

  private boolean allowed(String url) {
    return url != null
        && base != null
        && WebPreviewPolicy.sameService(base, url)
        && ("/__dsha/browser-origin-restore".equals(Uri.parse(url).getPath())
            || (authenticating && "/".equals(Uri.parse(url).getPath())));
  }

  @Override
  public View view() {
    return view;
  }

  @Override
  public void load(String authUrl, String configuration) {
    if (closed || view == null) throw new IllegalStateException("RESTORE_RENDERER_CLOSED");
    base = WebPreviewPolicy.loopbackBaseUrl(authUrl);
    if (base == null) throw new IllegalArgumentException("RESTORE_DOCUMENT_ORIGIN");
    this.configuration = configuration;
    // A capture URL such as origin plus /__dsha/browser-origin-restore loads directly, while an
    // auth URL whose path is / first goes through authentication.
    authenticating = "/".equals(Uri.parse(authUrl).getPath());
    delivered = false;
    view.loadUrl(authUrl);
  }

  @Override
  public void close() {
    retire(true);
  }

  private void retire(boolean stopRemainingLoads) {
    if (closed) return;
    closed = true;
    WebView retired = view;
    view = null;
    configuration = null;
    // Clearing the fields before destroying makes load throw and onPageFinished do nothing after
    // retirement. The view is destroyed in finally even if stopLoading throws.
    if (retired == null) return;
    ViewParent parent = retired.getParent();
    if (parent instanceof ViewGroup) {
      ((ViewGroup) parent).removeView(retired);
    }
    try {
      if (stopRemainingLoads) retired.stopLoading();
    } finally {
      retired.destroy();
    }
  }
}
