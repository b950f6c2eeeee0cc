/*
 * Hosts the store's pages in one JavaScript-enabled WebView and routes its callbacks to native
 * helpers: load errors go to StoreConnection, file choosers and activity results to
 * ChatImagePicker, and page permission requests and runtime-permission results to ChatPermissions.
 * The origin field is the shared state. The helpers and UiLanguage read it through suppliers, and
 * only the StoreConnection callback changes it, loading that origin's root page at the same time.
 * Resume and pause are forwarded to the connection, and every helper is stopped in onDestroy.
 */
package cn.elteren.wangfruit;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The launcher: a WebView on the store's healthy origin, with the native parts joined to it. */
public final class MainActivity extends Activity {
  /**
   * Starts at the primary origin; the lambdas below read it on each call, so a switch made by the
   * connection is seen by every helper at once.
   */
  private String origin = StoreConnection.PRIMARY;
  private WebView web;
  private StoreConnection connection;
  private ChatImagePicker picker;
  private ChatPermissions permissions;

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    setContentView(web);
    // The setter both records the new origin and loads its root, so a switch to BACKUP loads
    // BACKUP + "/".
    connection = new StoreConnection(this, () -> origin, value -> {
      origin = value;
      web.loadUrl(value + "/");
    });
    picker = new ChatImagePicker(this, web);
    permissions = new ChatPermissions(this, web, () -> origin);
    web.setWebViewClient(new WebViewClient() {
      @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        connection.failed(request);
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        return picker.open(callback, params.isCaptureEnabled(), params.getAcceptTypes());
      }

      @Override public void onPermissionRequest(PermissionRequest request) {
        permissions.open(request);
      }

      @Override public void onPermissionRequestCanceled(PermissionRequest request) {
        permissions.canceled(request);
      }
    });
    UiLanguage.bind(this, web, () -> origin, getWindow().getDecorView());
    // connect runs last, after both clients and the language bridge are attached, so the first
    // page load already has them in place.
    connection.connect();
  }

  @Override protected void onResume() {
    super.onResume();
    connection.resume();
  }

  @Override protected void onPause() {
    connection.pause();
    super.onPause();
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Trust is judged when the result arrives, not when the chooser opened, so a page change while
    // the picker was open can keep the file from the page (ChatTest checks this).
    picker.result(requestCode, resultCode, data, ChatPermissions.trusted(web, origin));
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] names, int[] results) {
    permissions.result(requestCode);
  }

  @Override protected void onDestroy() {
    connection.destroy();
    picker.cancel();
    permissions.cancel();
    super.onDestroy();
  }
}
