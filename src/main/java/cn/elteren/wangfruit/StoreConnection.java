/*
 * Keeps the store page pointed at whichever of two fixed HTTPS origins is healthy. Callers report
 * connects and main-frame failures. check snapshots the current origin, probes candidates through
 * select on a single worker thread, then posts the outcome to the main looper. There stale results
 * are dropped and the chosen origin goes to activate, after allowed session cookies are copied
 * when moving between the two origins. While resumed, a 30-second monitor re-runs checks on the
 * primary or after a failed page, and destroy stops the worker and drops queued callbacks.
 */
package cn.elteren.wangfruit;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

public final class StoreConnection {
    public static final String PRIMARY = "https://store.example";
    public static final String BACKUP = "https://203.0.113.3";
    private static final long CHECK_MS = 30_000L;
    /**
     * Upper bound in bytes for a health response body; a larger body counts as unhealthy.
     */
    private static final int HEALTH_MAX = 128;
    /**
     * Accepts only a body of exactly {"ok":true}, with whitespace allowed around each token.
     */
    private static final Pattern HEALTH = Pattern.compile(
        "\\s*\\{\\s*\"ok\"\\s*:\\s*true\\s*\\}\\s*");

    public static boolean managed(String base) {
        return PRIMARY.equals(base) || BACKUP.equals(base);
    }

    /** Selects the preferred healthy origin; origins that are not managed are returned unchanged. */
    public static String select(String current, boolean primaryFirst, Probe probe) {
        if (!managed(current)) return current;
        // The primary is tried when asked for or already current, and the backup only under the
        // same conditions. So from the backup with primaryFirst false nothing is probed and the
        // backup is kept. Example: current primary, primaryFirst false, primary down and backup up
        // gives the backup; both down keeps the primary.
        if ((primaryFirst || PRIMARY.equals(current)) && probe.available(PRIMARY)) return PRIMARY;
        if ((PRIMARY.equals(current) || primaryFirst) && probe.available(BACKUP)) return BACKUP;
        return current;
    }

    /** Probes the origin's health endpoint over HTTPS and accepts only a small JSON body. */
    public static boolean available(String base) {
        // Unmanaged origins are rejected without any network access.
        if (!managed(base)) return false;
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(base + "/healthz").openConnection();
            // Redirects are not followed, so a 3xx answer fails the 200 check instead of being
            // served by another host.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(3_000);
            connection.setReadTimeout(3_000);
            connection.setRequestProperty("Cache-Control", "no-cache");
            if (connection.getResponseCode() != 200) return false;
            String type = connection.getContentType();
            if (type == null || !type.toLowerCase(Locale.ROOT)
                .startsWith("application/json")) return false;
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[HEALTH_MAX];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Stops as soon as the running total would pass 128 bytes, so an oversized
                    // body is never fully read.
                    if (out.size() + read > HEALTH_MAX) return false;
                    out.write(buffer, 0, read);
                }
                return HEALTH.matcher(out.toString("UTF-8")).matches();
            }
        } catch (Exception ignored) {
            // Timeouts, connection errors and read errors all report the origin as unavailable.
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** Allows only application-session cookies. */
    public static String sessionCookie(String header) {
        // Takes one name=value piece of a Cookie header, split at the first '='; an empty result
        // means the piece is rejected.
        String cookie = header.trim();
        int separator = cookie.indexOf('=');
        if (separator < 0) return "";
        String name = cookie.substring(0, separator);
        String value = cookie.substring(separator + 1);
        boolean known = name.equals("fruit_customer")
            || name.equals("fruit_staff") || name.equals("fruit_admin");
        // Only the three session names pass, with a value of 1 to 4096 letters, digits,
        // underscores, dots or hyphens.
        if (!known || !value.matches("[a-zA-Z0-9_.-]{1,4096}")) return "";
        // Example: " fruit_staff=abc" becomes "fruit_staff=abc; Path=/; Secure; HttpOnly;
        // SameSite=Strict". The customer cookie instead gets Lax and a Max-Age of 15552000 seconds
        // (180 days), while staff and admin cookies carry no lifetime.
        return cookie + "; Path=/; Secure; HttpOnly; SameSite=" + (name.equals("fruit_customer")
            ? "Lax" : "Strict") + (name.equals("fruit_customer") ? "; Max-Age=15552000" : "");
    }

    public interface Probe { boolean available(String base); }

    private final Activity activity;
    private final Supplier<String> current;
    private final Consumer<String> activate;
    private final Probe probe;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * pending marks a check in flight, and reconnect a connect that arrived meanwhile. closed
     * marks a destroyed instance, and failedPage a main-frame failure not yet followed by an
     * activation.
     */
    private boolean pending, reconnect, closed, failedPage;

    public StoreConnection(Activity activity, Supplier<String> current,
                           Consumer<String> activate) {
        this(activity, current, activate, StoreConnection::available);
    }

    StoreConnection(Activity activity, Supplier<String> current, Consumer<String> activate,
                    Probe probe) {
        this.activity = activity;
        this.current = current;
        this.activate = activate;
        this.probe = probe;
    }

    public void connect() {
        // A connect during a running check is deferred, and it replaces that check's result once
        // the result arrives.
        if (pending) { reconnect = true; return; }
        check(true, true, false);
    }

    public void failed(WebResourceRequest request) {
        if (request.isForMainFrame()
            && request.getUrl().toString().startsWith(current.get() + "/")) failed();
    }

    public void failed() {
        failedPage = true;
        // Probes with the failing origin treated as down and the primary preferred. It runs
        // without force, so an unmanaged origin is left alone.
        check(true, false, true);
    }

    private void check(boolean primary, boolean force, boolean failed) {
        // Because && binds first, an unforced check needs a managed origin while a forced one runs
        // for any origin; only one check runs at a time.
        if (closed || pending || !force && !managed(current.get())) return;
        // Snapshot used later to recognise and discard a result computed for an origin that has
        // since changed.
        String before = current.get();
        pending = true;
        worker.execute(() -> {
            boolean[] anyHealthy = {false};
            String selected = select(before, primary, host -> {
                // After a failure the current origin is reported down without being contacted,
                // which pushes select to the other origin.
                if (failed && before.equals(host)) return false;
                boolean ok = probe.available(host);
                // Records whether any probe succeeded, which lets a failed page be retried once
                // its own origin answers again.
                if (ok) anyHealthy[0] = true;
                return ok;
            });
            handler.post(() -> {
                pending = false;
                // Results arriving after destroy, or once the activity is finishing, are dropped.
                if (closed || activity.isFinishing() || activity.isDestroyed()) return;
                if (reconnect) { reconnect = false; connect(); return; }
                if (!before.equals(current.get())) return;
                // An unforced check that kept the same origin does nothing, unless a failed page
                // is pending and that origin probed healthy. In that case the same origin is
                // passed to activate again.
                if (!force && selected.equals(before)
                    && (!failedPage || !anyHealthy[0])) return;
                Runnable activateSelected = () -> {
                    // Re-checked because cookie copying completes asynchronously, and meanwhile
                    // the instance may close or the origin change.
                    if (closed || !before.equals(current.get())) return;
                    failedPage = false;
                    activate.accept(selected);
                    // The notice appears only when switching onto the backup, not when returning
                    // to the primary or reactivating.
                    if (!selected.equals(before) && BACKUP.equals(selected))
                        Toast.makeText(activity, UiLanguage.text(activity, "已自动切换到备用线路"),
                            Toast.LENGTH_LONG).show();
                };
                if (!selected.equals(before) && managed(before) && managed(selected)) {
                    copySessions(before, selected, activateSelected);
                } else activateSelected.run();
            });
        });
    }

    /** Availability must win even when a session cookie cannot be copied. */
    private void copySessions(String source, String target, Runnable done) {
        CookieManager cookies = CookieManager.getInstance();
        String values = cookies.getCookie(source);
        // No cookies for the source means activation proceeds at once.
        if (values == null) { done.run(); return; }
        ArrayList<String> copied = new ArrayList<>();
        for (String value : values.split(";")) {
            String sanitized = sessionCookie(value);
            if (!sanitized.isEmpty()) copied.add(sanitized);
        }
        if (copied.isEmpty()) { done.run(); return; }
        // Counts outstanding setCookie callbacks. Each callback decrements it whatever its success
        // flag, and the last one flushes the store and runs done.
        int[] remaining = {copied.size()};
        for (String value : copied) {
            cookies.setCookie(target, value, success -> {
                if (--remaining[0] == 0) { cookies.flush(); done.run(); }
            });
        }
    }

    /**
     * Removing first keeps at most one monitor scheduled however often resume is called.
     */
    public void resume() { handler.removeCallbacks(monitor);
        if (!closed) handler.postDelayed(monitor, CHECK_MS); }
    public void pause() { handler.removeCallbacks(monitor); }
    public void destroy() {
        // Clearing every handler callback also discards results the worker already posted;
        // shutdownNow attempts to interrupt a running probe.
        closed = true; pause(); worker.shutdownNow(); handler.removeCallbacksAndMessages(null);
    }

    private final Runnable monitor = new Runnable() {
        @Override public void run() {
            if (closed) return;
            // Checks while on the primary, or after a failed page. From the backup it then tries
            // the primary first, so a recovered primary is returned to.
            if (PRIMARY.equals(current.get()) || failedPage)
                check(BACKUP.equals(current.get()), false, false);
            // Reschedules itself whether or not a check ran, until pause or destroy removes it.
            handler.postDelayed(this, CHECK_MS);
        }
    };
}
