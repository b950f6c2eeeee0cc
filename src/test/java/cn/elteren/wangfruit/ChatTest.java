/*
 * Drives MainActivity's WebChromeClient in Robolectric the way the chat page would, and checks
 * what reaches the page. choose opens a file chooser with a recording callback and returns the
 * intent the activity started, and answer feeds a result back and expects exactly one callback.
 * The permission tests use the Request subclass, which records grant and deny. Each test starts
 * from openChat, which opens the activity through Start and loads the chat page on the primary
 * origin.
 */
package cn.elteren.wangfruit;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE;
import static android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE;
import static cn.elteren.wangfruit.Start.open;
import static cn.elteren.wangfruit.Start.web;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** What the store's chat page reaches through MainActivity: attach, microphone, UI language. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
  /**
   * The chat page on the primary; other pages of the same origin are loaded in some tests to show
   * a change of page.
   */
  private static final String CHAT = StoreConnection.PRIMARY + "/chat.html";
  /**
   * Authority prefix of the app's capture provider; capture output URIs must start with it.
   */
  private static final String PHOTOS = "content://cn.elteren.wangfruit.chatphotos/";
  private MainActivity activity;
  private WebView web;
  private WebChromeClient chrome;
  /**
   * Every value the page's callback received, in order; a null entry means the chooser was
   * answered with nothing.
   */
  private final List<Uri[]> answers = new ArrayList<>();

  @Before public void openChat() throws Exception {
    activity = open();
    web = web(activity);
    web.loadUrl(CHAT);
    // The chrome client is taken from the shadow so tests call it as the WebView would.
    chrome = shadowOf(web).getWebChromeClient();
  }

  /**
   * Returns null when no activity was started, as for a refused or unresolvable chooser; the
   * assertTrue requires the client to claim the chooser even then.
   */
  private Intent choose(boolean capture, String type) {
    assertTrue(chrome.onShowFileChooser(web, answers::add, new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[] {type}; }
      @Override public boolean isCaptureEnabled() { return capture; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return null; }
    }));
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    return started == null ? null : started.intent;
  }

  /**
   * Clearing first lets the size check prove that one result produced exactly one callback,
   * neither none nor two.
   */
  private Uri[] answer(Intent started, int code, Intent data) {
    answers.clear();
    shadowOf(activity).receiveResult(started, code, data);
    assertEquals(1, answers.size());
    return answers.get(0);
  }

  /**
   * The capture output URI is a provider URI named by a UUID (36 hex digits and dashes) plus .jpg.
   * The test writes 3 bytes through it, and the provider's query then returns that name in column
   * 0 and the size, 3, in column 1. A video type with capture switches to the video action and a
   * .mp4 name.
   */
  @Test public void aCameraCaptureReachesThePageThroughTheProvider() throws Exception {
    Intent photo = choose(true, "image/*");
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
    Uri output = photo.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    assertTrue(output.toString(), output.toString().matches(PHOTOS + "[0-9a-f-]{36}\\.jpg"));
    try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
      out.write(new byte[] {1, 2, 3});
    }
    assertArrayEquals(new Uri[] {output}, answer(photo, Activity.RESULT_OK, null));
    try (Cursor cursor = activity.getContentResolver().query(output, null, null, null, null)) {
      assertTrue(cursor.moveToFirst());
      assertEquals(output.getLastPathSegment(), cursor.getString(0));
      assertEquals(3, cursor.getLong(1));
    }
    Intent video = choose(true, "video/mp4");
    assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
    assertTrue(video.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class).toString().endsWith(".mp4"));
  }

  /**
   * While one chooser is open, a second starts nothing and its callback gets null at once, so
   * answers holds that null before the first pick is answered with its URI.
   */
  @Test public void aGalleryPickReachesThePageAndASecondChooserGetsNull() throws Exception {
    Intent pick = choose(false, "image/*");
    assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.getAction());
    assertNull(choose(false, "image/*"));
    assertEquals(1, answers.size());
    assertNull(answers.get(0));
    Uri picked = Uri.parse("content://media/picker/0/1");
    assertArrayEquals(new Uri[] {picked}, answer(pick, Activity.RESULT_OK, new Intent().setData(picked)));
  }

  /**
   * checkActivities(true) makes Robolectric refuse intents that no activity handles, so the camera
   * cannot start; the page gets null and the camera toast is shown.
   */
  @Test public void withNoCameraAppTheToastShowsAndThePageGetsNull() {
    shadowOf(activity.getApplication()).checkActivities(true);
    assertNull(choose(true, "image/*"));
    assertEquals("无法打开相机，请从相册选择照片", ShadowToast.getTextOfLatestToast());
    assertEquals(1, answers.size());
    assertNull(answers.get(0));
  }

  /**
   * Each of these results gives null: a page that moved to support.html between choose and answer,
   * a file URI, and a canceled capture, whose output file must then be gone. A capture answered OK
   * whose file stayed empty falls back to the URI in the result data. On account.html even a fresh
   * chooser delivers nothing.
   */
  @Test public void onlyAContentUriForTheUnchangedTrustedPageIsDelivered() {
    Intent pick = choose(false, "image/*");
    web.loadUrl(StoreConnection.PRIMARY + "/support.html");
    assertNull("the page navigated", answer(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1"))));
    assertNull("not a content URI", answer(choose(false, "image/*"), Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.jpg"))));
    Intent canceled = choose(true, "image/*");
    String name = canceled.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class).getLastPathSegment();
    assertNull(answer(canceled, Activity.RESULT_CANCELED, null));
    // The canceled capture's file is looked up by the last segment of its output URI in the
    // provider's directory.
    assertFalse(new File(ChatPhotoProvider.directory(activity), name).exists());
    Uri picked = Uri.parse("content://media/2");
    assertArrayEquals("an empty capture file gives way to the data", new Uri[] {picked},
        answer(choose(true, "image/*"), Activity.RESULT_OK, new Intent().setData(picked)));
    web.loadUrl(StoreConnection.PRIMARY + "/account.html");
    assertNull("an untrusted page", answer(choose(false, "image/*"), Activity.RESULT_OK, new Intent().setData(picked)));
  }

  /**
   * The file is created empty so getType has an existing UUID-named .mp4 to report as video/mp4;
   * opening it in append mode ("wa") must throw FileNotFoundException.
   */
  @Test public void theProviderServesOnlyUuidCapturesUnderItsAuthority() throws Exception {
    ContentProvider provider = activity.getContentResolver().acquireContentProviderClient(Uri.parse(PHOTOS)).getLocalContentProvider();
    String name = "0123abcd-0123-4567-89ab-0123456789ab.mp4";
    File file = new File(ChatPhotoProvider.directory(activity), name);
    file.getParentFile().mkdirs();
    assertTrue(file.createNewFile());
    assertEquals("video/mp4", provider.getType(Uri.parse(PHOTOS + name)));
    // Each refused URI differs from the good one in one way: a non-UUID name, a query string, or
    // another authority; each must give a null cursor.
    for (String refused : new String[] {PHOTOS + "capture.mp4", PHOTOS + name + "?x=1", "content://other.chatphotos/" + name}) {
      assertNull(refused, provider.query(Uri.parse(refused), null, null, null, null));
    }
    try {
      provider.openFile(Uri.parse(PHOTOS + name), "wa");
      throw new AssertionError("append mode opened");
    } catch (FileNotFoundException refused) {
      // expected
    }
  }

  /**
   * The page's request waits for the runtime answer: the activity asks for RECORD_AUDIO, and the
   * audio resource is granted to the page only after the grant and the result callback with
   * ChatPermissions.REQUEST.
   */
  @Test public void theStoreChatMicrophoneIsGrantedAfterTheRuntimeGrant() {
    Request request = new Request(StoreConnection.PRIMARY, RESOURCE_AUDIO_CAPTURE);
    chrome.onPermissionRequest(request);
    assertArrayEquals(new String[] {RECORD_AUDIO}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
    activity.onRequestPermissionsResult(ChatPermissions.REQUEST, new String[] {RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
    assertArrayEquals(new String[] {RESOURCE_AUDIO_CAPTURE}, request.granted);
  }

  /**
   * A request from another origin and one asking for audio and video are both denied at once. A
   * request withdrawn before any result is not denied.
   */
  @Test public void otherMicrophoneRequestsAreDeniedAndAWithdrawnOneIsDropped() {
    Request other = new Request("https://other.example", RESOURCE_AUDIO_CAPTURE);
    Request two = new Request(StoreConnection.PRIMARY, RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE);
    Request withdrawn = new Request(StoreConnection.PRIMARY, RESOURCE_AUDIO_CAPTURE);
    Request moved = new Request(StoreConnection.PRIMARY, RESOURCE_AUDIO_CAPTURE);
    chrome.onPermissionRequest(other);
    chrome.onPermissionRequest(two);
    assertTrue(other.denied && two.denied);
    chrome.onPermissionRequest(withdrawn);
    chrome.onPermissionRequestCanceled(withdrawn);
    chrome.onPermissionRequest(moved);
    assertFalse(withdrawn.denied);
    shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
    // Leaving chat.html before the result arrives is what makes moved denied, even though
    // RECORD_AUDIO is granted.
    web.loadUrl(StoreConnection.PRIMARY + "/support.html");
    activity.onRequestPermissionsResult(ChatPermissions.REQUEST, new String[] {RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_GRANTED});
    assertTrue("the page changed before the grant", moved.denied);
  }

  /**
   * The bridge is registered under FruitLanguageNative. An unknown code from the chat page and
   * "en" from another origin both leave zh-CN. "en" from the chat page switches the native texts,
   * toasts included, as the gallery failure shows.
   */
  @Test public void theStorePageSetsTheNativeLanguage() {
    UiLanguage bridge = (UiLanguage) shadowOf(web).getJavascriptInterface("FruitLanguageNative");
    bridge.setUiLanguage("xx");
    web.loadUrl("https://other.example/chat.html");
    bridge.setUiLanguage("en");
    assertEquals("zh-CN", bridge.getUiLanguage());
    assertTrue(shown("旺果鲜果"));
    web.loadUrl(CHAT);
    bridge.setUiLanguage("en");
    assertEquals("en", bridge.getUiLanguage());
    assertTrue(shown("Wang Fruit"));
    assertFalse(shown("旺果鲜果"));
    shadowOf(activity.getApplication()).checkActivities(true);
    choose(false, "image/*");
    assertEquals("Cannot open the system gallery, please check the phone's gallery app", ShadowToast.getTextOfLatestToast());
  }

  /**
   * Searches the decor view for views showing the text; this is how the test sees native views
   * follow the language.
   */
  private boolean shown(String text) {
    ArrayList<View> found = new ArrayList<>();
    activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    return !found.isEmpty();
  }

  /**
   * A PermissionRequest the test controls: the origin is parsed with a trailing slash, and grant
   * and deny only record that they were called.
   */
  private static final class Request extends PermissionRequest {
    private final Uri origin;
    private final String[] resources;
    String[] granted;
    boolean denied;

    Request(String origin, String... resources) {
      this.origin = Uri.parse(origin + "/");
      this.resources = resources;
    }

    @Override public Uri getOrigin() { return origin; }
    @Override public String[] getResources() { return resources; }
    @Override public void grant(String[] resources) { granted = resources; }
    @Override public void deny() { denied = true; }
  }
}
