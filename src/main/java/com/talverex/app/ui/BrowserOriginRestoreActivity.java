/*
 * Restores drafts in two phases. A background thread first waits for previews to close, then
 * starts a BrowserOriginRestoreServer on the old port. The UI thread then loads that server's
 * capture page in a Surface with a "capture" configuration. When the server signals, restoreTarget
 * loads the current auth URL with a "restore" configuration, and result counts come back to the
 * status text. Each step checks again that the ready page identity still equals the one captured
 * at creation. onDestroy and rendererGone close the server and surface and release the
 * process-wide restore slot.
 */
package com.talverex.app.ui;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talverex.app.core.ConfigStore;
import com.talverex.app.core.DiagnosticLog;
import com.talverex.app.core.HarnessController;
import com.talverex.app.util.PreviewPageSession;
import com.talverex.app.util.UiText;
import com.talverex.app.util.WebPreviewPolicy;

import java.net.BindException;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads drafts from a previous port's origin and restores them into the current one. */
public final class BrowserOriginRestoreActivity extends AppCompatActivity {
  /**
   * Abstracts the browser engine. load is called once for capture and again for restore, and close
   * must release the engine's view.
   */
  public interface Surface extends AutoCloseable {
    View view();

    void load(String url, String configuration);

    @Override
    void close();
  }

  private String authUrl;
  private String ticket;
  private LinearLayout container;
  private Surface surface;
  /**
   * Volatile because the preparation thread writes it and the UI thread and the server callbacks
   * read it.
   */
  private volatile BrowserOriginRestoreServer server;
  private TextView status;

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    container = new LinearLayout(this);
    container.setOrientation(LinearLayout.VERTICAL);
    status = new TextView(this);
    status.setPadding(20, 20, 20, 20);
    container.addView(status);
    setContentView(container);
    authUrl = getIntent().getStringExtra("current-auth-url");
    ticket = getIntent().getStringExtra("restore-ticket");
    int oldPort = getIntent().getIntExtra("old-port", -1);
    PreviewPageSession.Identity current =
        HarnessController.get(this).getReadyWebPageIdentity();
    ConfigStore store = new ConfigStore(this);
    // The activity is rejected when the running instance or recorded ports have changed since open
    // built the intent. A missing old-port extra gives -1, which fails the recorded-port check.
    if (current == null
        || !current.authUrl().equals(authUrl)
        || !store.webOriginPorts().contains(oldPort)) {
      status.setText(
          UiText.choose(
              "运行实例已变化，请返回后重试。", "The running instance changed. Return and retry."));
      return;
    }
    String base = WebPreviewPolicy.loopbackBaseUrl(authUrl);
    // Restoring from the current port is refused because the current port cannot also be the
    // restore source.
    if (base == null || Uri.parse(base).getPort() == oldPort) {
      finish();
      return;
    }
    status.setText(
        UiText.choose(
            "正在核对旧端口与保留候选…",
            "Checking the previous port and retained candidates…"));
    new Thread(
            () -> {
              // stage records which step failed, so logged codes say whether the wait for previews
              // or the candidate server failed.
              String stage = "PREVIEW_CLOSE";
              try {
                BrowserOriginRestore.awaitClosed(
                    ticket,
                    () ->
                        !isFinishing()
                            && !isDestroyed()
                            && current.equals(
                                HarnessController.get(this).getReadyWebPageIdentity()));
                stage = "CANDIDATE_OPEN";
                // The server is given the old port and the current base. Its callbacks check
                // liveness, start the target phase, and report the JSON result with applied,
                // conflicts and unknown counts. Each callback switches to the UI thread and
                // rechecks the identity.
                server =
                    new BrowserOriginRestoreServer(
                        this,
                        oldPort,
                        base,
                        () -> {
                          PreviewPageSession.Identity now =
                              HarnessController.get(this).getReadyWebPageIdentity();
                          return !isFinishing() && !isDestroyed() && current.equals(now);
                        },
                        () -> runOnUiThread(this::restoreTarget),
                        result ->
                            runOnUiThread(
                                () -> {
                                  if (isFinishing() || isDestroyed() || !current.equals(
                                      HarnessController.get(this).getReadyWebPageIdentity())) {
                                    return;
                                  }
                                  status.setText(
                                      UiText.format(
                                          "恢复结果：写入 %d，冲突 %d，未知 %d。候选与原数据已保留，请重新进入对话页读取。",
                                          result.optInt("applied"),
                                          result.optInt("conflicts"),
                                          result.optInt("unknown")));
                                }));
                runOnUiThread(
                    () -> {
                      // The activity may have finished while the server was being built, so the
                      // new server is closed here because onDestroy may already have run.
                      if (isFinishing() || isDestroyed()) {
                        server.close();
                        return;
                      }
                      try {
                        surface =
                            BrowserOriginRestoreFactory.create(
                                this, getIntent().getBooleanExtra("gecko", false));
                        container.addView(
                            surface.view(),
                            new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                0,
                                1f));
                        status.setText(
                            UiText.choose(
                                "正在读取旧端口候选；原数据不删除",
                                "Reading previous-port candidates; source data will be retained."));
                        // The capture page is loaded from the server's own origin, and its
                        // configuration carries the transport origin and secret.
                        surface.load(
                            server.origin() + "/__dsha/browser-origin-restore",
                            configuration("capture"));
                      } catch (Exception browser) {
                        if (server != null) server.close();
                        status.setText(
                            UiText.format(
                                "%s\n%s · %s",
                                UiText.choose(
                                    "恢复页面无法打开，候选已保留。",
                                    "The recovery page could not open. Candidates were retained."),
                                "SOURCE_PAGE_OPEN",
                                recordFailure("SOURCE_PAGE_OPEN", browser)));
                      }
                    });
                return;
              } catch (BindException occupied) {
                String code = recordFailure(stage, occupied);
                String failedStage = stage;
                runOnUiThread(
                    () ->
                        status.setText(
                            UiText.format(
                                "%s\n%s · %s",
                                UiText.choose(
                                    "旧端口被占用，草稿仍保留",
                                    "The previous port is occupied. Drafts were retained. Retry after the port is released."),
                                failedStage,
                                code)));
              } catch (Exception failure) {
                String code = recordFailure(stage, failure);
                String failedStage = stage;
                runOnUiThread(
                    () ->
                        status.setText(
                            ("RESTORE_PREVIEW_CLOSE_UNCONFIRMED".equals(code)
                                    ? UiText.choose(
                                        "未确认旧网页关闭，恢复未开始",
                                        "Previous pages have not confirmed closure. Restore has not started. Close other conversation pages and retry.")
                                    : code.startsWith("RESTORE_BUDGET")
                                        ? UiText.choose(
                                            "候选达到上限，旧草稿保留",
                                            "Retained recovery candidates reached their limit. Old drafts remain. Keep original images and contact the maintainer to inspect candidates.")
                                        : UiText.choose(
                                            "恢复未开始，旧数据保留",
                                            "Restore did not start. Source data was retained. Return and retry."))
                                + "\n"
                                + failedStage
                                + " · "
                                + code));
              }
            },
            "dsha-origin-restore-prepare")
        .start();
  }

  /** Records a restore failure and returns its code. */
  private String recordFailure(String stage, Throwable failure) {
    // Maps the throwable to a code through the server. The code is both logged and shown, which
    // lets the user-visible text and the diagnostic log be matched.
    String code = BrowserOriginRestoreServer.failureCode(failure);
    String detail = "stage=" + stage + " code=" + code;
    DiagnosticLog.record(this, "BROWSER_ORIGIN_RESTORE_FAILED", detail);
    Log.w("DSHA", "BROWSER_ORIGIN_RESTORE_FAILED " + detail);
    return code;
  }

  /**
   * Throws if called before server is set. The secret travels only inside this configuration
   * string, which the surface passes to the page.
   */
  private String configuration(String mode) throws JSONException {
    return new JSONObject()
        .put("mode", mode)
        .put("language", UiText.language())
        .put("transport", server.origin())
        .put("secret", server.secret())
        .toString();
  }

  private void restoreTarget() {
    // The server triggers this callback, which may arrive after teardown or before the surface
    // exists, so either case is ignored.
    if (isFinishing() || isDestroyed() || server == null || surface == null) return;
    PreviewPageSession.Identity current =
        HarnessController.get(this).getReadyWebPageIdentity();
    if (current == null || !current.authUrl().equals(authUrl)) {
      status.setText(
          UiText.choose(
              "运行实例已变化，请重试",
              "The running instance changed. Source and candidates were retained. Return and retry."));
      return;
    }
    try {
      // The same surface is reused, and load resets its delivery state, so the restore
      // configuration is dispatched once on the target page.
      surface.load(authUrl, configuration("restore"));
    } catch (Exception target) {
      status.setText(
          UiText.format(
              "%s\n%s · %s",
              UiText.choose(
                  "候选已保存，恢复尚未完成。",
                  "Candidates were saved; restore is incomplete."),
              "TARGET_PAGE_OPEN",
              recordFailure("TARGET_PAGE_OPEN", target)));
    }
  }

  void rendererGone(Surface gone) {
    // Reports from a surface already replaced or closed are ignored. Otherwise the server is
    // closed and the slot released, so a new restore can start while this screen shows the error.
    if (surface != gone) return;
    surface = null;
    if (server != null) server.close();
    server = null;
    BrowserOriginRestore.end(ticket);
    DiagnosticLog.record(this, "BROWSER_ORIGIN_RESTORE_FAILED", "stage=RENDERER_GONE");
    status.setText(
        UiText.format(
            "%s\n%s · %s",
            UiText.choose("恢复页面无法打开，候选已保留。", "The recovery page could not open. Candidates were retained."),
            "RENDERER",
            "RENDERER_GONE"));
  }

  @Override
  protected void onDestroy() {
    if (surface != null) surface.close();
    if (server != null) server.close();
    // The slot is released even if preparation never finished. end ignores a null or non-matching
    // ticket.
    BrowserOriginRestore.end(ticket);
    super.onDestroy();
  }
}
