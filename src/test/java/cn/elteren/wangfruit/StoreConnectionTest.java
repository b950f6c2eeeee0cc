/*
 * Tests StoreConnection against StoreStub, which serves /healthz through the JVM's HTTPS proxy on
 * Start.PORT for the hosts it was started with as up, and tests its static helpers directly. The
 * startup tests check the chosen origin, the toast and the copied cookies. Others check which load
 * errors cause a switch, what health answer counts as up, the probe order in select, the
 * session-cookie rewrite and the 30-second monitor. @After closes each stub so the next test can
 * bind the same port.
 */
package cn.elteren.wangfruit;

import static cn.elteren.wangfruit.Start.PORT;
import static cn.elteren.wangfruit.Start.open;
import static cn.elteren.wangfruit.Start.settle;
import static cn.elteren.wangfruit.Start.web;
import static cn.elteren.wangfruit.StoreConnection.BACKUP;
import static cn.elteren.wangfruit.StoreConnection.PRIMARY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import store.StoreStub;

@RunWith(RobolectricTestRunner.class)
public class StoreConnectionTest {
  private StoreStub store;

  @After public void stop() throws Exception {
    if (store != null) store.close();
  }

  /**
   * With both hosts up the app stays on the primary and shows no toast.
   */
  @Test public void startLoadsThePrimaryWhenBothOriginsAreUp() throws Exception {
    store = new StoreStub(PORT, "store.example", "203.0.113.3");
    assertEquals(PRIMARY + "/", web(open()).getUrl());
    assertNull(ShadowToast.getLatestToast());
  }

  @Test public void startMovesToTheBackupWithTheSessionCookies() throws Exception {
    store = new StoreStub(PORT, "203.0.113.3");
    CookieManager cookies = CookieManager.getInstance();
    for (String cookie : new String[] {"fruit_customer=c1", "other=o1", "fruit_staff=s1", "fruit_admin=a1"}) {
      cookies.setCookie(PRIMARY, cookie);
    }
    assertEquals(BACKUP + "/", web(open()).getUrl());
    assertEquals("已自动切换到备用线路", ShadowToast.getTextOfLatestToast());
    assertEquals("fruit_customer=c1; fruit_staff=s1; fruit_admin=a1", cookies.getCookie(BACKUP));
    assertNull("the copies are Secure", cookies.getCookie("http://203.0.113.3"));
  }

  /**
   * Both hosts are up, so the move here follows the failure alone. A failed subresource of the
   * primary and a main-frame error on another host leave the app on the primary, while a failed
   * main-frame chat.html on the primary moves it to the backup.
   */
  @Test public void aFailedMainFramePageOfTheCurrentOriginMovesToTheOther() throws Exception {
    store = new StoreStub(PORT, "store.example", "203.0.113.3");
    WebView web = web(open());
    WebViewClient client = shadowOf(web).getWebViewClient();
    client.onReceivedError(web, request(PRIMARY + "/logo.png", false), null);
    client.onReceivedError(web, request("https://cdn.example/", true), null);
    // settle with a condition that is never true just runs its 30 rounds, giving any switch time
    // to show.
    settle(30, () -> false);
    assertEquals(PRIMARY + "/", web.getUrl());
    client.onReceivedError(web, request(PRIMARY + "/chat.html", true), null);
    settle(500, () -> !web.getUrl().startsWith(PRIMARY));
    assertEquals(BACKUP + "/", web.getUrl());
  }

  /**
   * Only the URL and the main-frame flag vary between the calls above.
   */
  private static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return false; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /**
   * The stub returns the reply slot for /healthz and OK for any other path. The accepted reply has
   * a charset parameter, a leading space and a trailing newline. other.example is refused even
   * though the stub would give it the same OK body.
   */
  @Test public void availableAcceptsOnlyASmallOkJsonAnswer() throws Exception {
    String ok = StoreStub.response("200 OK", "application/json; charset=utf-8", " {\"ok\": true}\n");
    String[] reply = {ok};
    store = new StoreStub(PORT) {
      @Override protected String answer(String host, String path) { return "/healthz".equals(path) ? reply[0] : ok; }
    };
    assertTrue(StoreConnection.available(PRIMARY));
    assertFalse(StoreConnection.available("https://other.example"));
    for (String rejected : new String[] {
        StoreStub.response("201 Created", "application/json", "{\"ok\":true}"),
        StoreStub.response("200 OK", "text/json", "{\"ok\":true}"),
        StoreStub.response("200 OK", "application/json", "{\"ok\":true}" + " ".repeat(118)),
        StoreStub.response("200 OK", "application/json", "{\"ok\":false}"),
        "HTTP/1.1 302 Found\r\nLocation: " + BACKUP + "/moved\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"}) {
      // Changing the slot changes what the next /healthz gets: a 201 status, a non-JSON type, an
      // OK body padded with spaces, ok false, and a redirect to the backup must each be refused.
      reply[0] = rejected;
      assertFalse(rejected, StoreConnection.available(BACKUP));
    }
  }

  /**
   * The probe records each host it is asked about and reports only BACKUP as up. An origin other
   * than the two, and BACKUP when not asked, come back unchanged with no probe. With PRIMARY
   * current, the primary is probed first and gives way to the backup. When every host is up,
   * asking returns to the primary; when none is, the primary is kept.
   */
  @Test public void selectProbesThePrimaryFirstOnlyWhenAskedOrCurrent() {
    List<String> probed = new ArrayList<>();
    StoreConnection.Probe backupUp = host -> probed.add(host) && BACKUP.equals(host);
    assertEquals("https://other.example", StoreConnection.select("https://other.example", true, backupUp));
    assertEquals(BACKUP, StoreConnection.select(BACKUP, false, backupUp));
    assertEquals(List.of(), probed);
    assertEquals(BACKUP, StoreConnection.select(PRIMARY, false, backupUp));
    assertEquals(List.of(PRIMARY, BACKUP), probed);
    assertEquals(PRIMARY, StoreConnection.select(BACKUP, true, host -> true));
    assertEquals(PRIMARY, StoreConnection.select(PRIMARY, false, host -> false));
  }

  /**
   * A kept cookie is trimmed and rewritten with fixed attributes: customer gets Lax and a Max-Age,
   * admin gets Strict and no Max-Age. A name with no =, an empty value, a value with a space or
   * quotes, and any other name each give an empty string.
   */
  @Test public void sessionCookieKeepsOnlyTheThreeSessionsWithFixedAttributes() {
    assertEquals("fruit_customer=a.b-c_1; Path=/; Secure; HttpOnly; SameSite=Lax; Max-Age=15552000",
        StoreConnection.sessionCookie(" fruit_customer=a.b-c_1"));
    assertEquals("fruit_admin=x; Path=/; Secure; HttpOnly; SameSite=Strict", StoreConnection.sessionCookie("fruit_admin=x"));
    for (String dropped : new String[] {"fruit_staff", "fruit_staff=", "fruit_staff=a b", "fruit_staff=\"a\"", "other=x"}) {
      assertEquals(dropped, "", StoreConnection.sessionCookie(dropped));
    }
  }

  /**
   * A plain Activity and the four-argument constructor record probes instead of making them. A
   * pause before 30 seconds pass means nothing is probed. Once resumed, the probe reports the
   * primary down after 30 seconds and the origin moves to BACKUP. On the backup, the next 30
   * seconds probe nothing.
   */
  @Test public void theMonitorChecksEvery30SecondsWhileResumedOnThePrimary() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    String[] origin = {PRIMARY};
    List<String> probed = new CopyOnWriteArrayList<>();
    StoreConnection connection = new StoreConnection(activity, () -> origin[0], value -> origin[0] = value,
        host -> probed.add(host) && BACKUP.equals(host));
    connection.resume();
    connection.pause();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    // idleFor runs the main looper past the 30-second timer, and settle then gives the probe
    // worker time to report back.
    settle(30, () -> false);
    assertEquals(List.of(), probed);
    connection.resume();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    settle(500, () -> BACKUP.equals(origin[0]));
    assertEquals(BACKUP, origin[0]);
    probed.clear();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    settle(30, () -> false);
    assertEquals("on the backup, with no failed page, nothing is probed", List.of(), probed);
    connection.destroy();
  }
}
