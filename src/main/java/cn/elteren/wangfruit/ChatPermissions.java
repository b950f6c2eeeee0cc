/*
 * Decides WebView microphone requests: only a single audio-capture resource, from the origin that
 * store supplies, while the WebView shows one of a fixed set of paths on that origin, can be
 * granted. open denies anything else; otherwise it holds the request and page URL and either
 * finishes at once or asks for RECORD_AUDIO. result, called from the activity's permission
 * callback, runs finish, which re-checks origin, page and permission before granting. At most one
 * request is held, because open first denies any earlier one through cancel.
 */
package cn.elteren.wangfruit;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import java.util.function.Supplier;

public final class ChatPermissions {
  public static final int REQUEST = 905;
  private final Activity activity;
  private final WebView web;
  private final Supplier<String> store;
  private PermissionRequest pending;
  private String page;

  public ChatPermissions(Activity activity, WebView web, Supplier<String> store) {
    this.activity = activity;
    this.web = web;
    this.store = store;
  }

  public static boolean trusted(WebView web, String expected) {
    if (expected == null || expected.isEmpty() || web.getUrl() == null) return false;
    Uri url = Uri.parse(web.getUrl());
    String page = url.getPath();
    return expected.equals(url.getScheme() + "://" + url.getAuthority()) &&
        page != null &&
        page.matches("/(?:|index.html|admin|admin.html|staff|staff.html|chat.html|chats.html|support.html)");
  }

  public void open(PermissionRequest request) {
    cancel();
    Uri origin = request.getOrigin();
    if (!trusted(web, store.get()) || !store.get().equals(origin.getScheme() + "://" + origin.getAuthority()) ||
        request.getResources().length != 1 || !PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(request.getResources()[0])) {
      request.deny();
      return;
    }
    pending = request;
    page = web.getUrl();
    // When RECORD_AUDIO is already granted, no system dialog is needed, so finish runs
    // immediately.
    if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) finish();
    else activity.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQUEST);
  }

  private void finish() {
    PermissionRequest request = pending;
    pending = null;
    // pending was cleared by canceled or cancel, so a late permission result does nothing.
    if (request == null) return;
    // If the WebView moved to another URL while the system dialog was shown, the request is
    // denied.
    if (!trusted(web, store.get()) || !page.equals(web.getUrl()) || activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) request.deny();
    else request.grant(new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE });
    page = null;
  }

  public boolean result(int request) {
    if (request != REQUEST) return false;
    finish();
    return true;
  }

  public void canceled(PermissionRequest request) {
    // Only the exact held object is dropped, and it is not denied; any other request is ignored.
    if (pending == request) {
      pending = null;
      page = null;
    }
  }

  public void cancel() {
    if (pending != null) pending.deny();
    pending = null;
    page = null;
  }
}
