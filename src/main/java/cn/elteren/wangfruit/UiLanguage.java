/*
 * Translates an activity's native TextView labels from bundled source text into a chosen language.
 * The page in the WebView can read and change that choice through a JavaScript interface. bind
 * creates the instance, registers it for the activity and the page, and re-applies translations
 * after every global layout. text lets other classes translate single strings for the same
 * activity. The choice lives in the activity's private preferences, and ui-locales.json supplies
 * an array of translations per source string.
 */
package cn.elteren.wangfruit;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

/** A small bundled translation layer for native UI text. */
public final class UiLanguage {
    /**
     * Position here selects the translation: index 0 is the untranslated source, and index i reads
     * element i-1 of an entry's array. For example, "ru" at 6 reads element 5.
     */
    private static final String[] CODES = {"zh-CN", "en", "ja", "ko", "fr", "de", "ru"};
    /**
     * Weak keys and values let a finished activity and its instance be collected; text falls back
     * to the source once either is gone.
     */
    private static final WeakHashMap<Activity, WeakReference<UiLanguage>> INSTANCES =
            new WeakHashMap<>();
    private final Activity activity;
    private final WebView web;
    private final Supplier<String> origin;
    private final View root;
    /**
     * Maps each seen view to {source text, last text written}, so later passes can tell a
     * translation apart from new text set elsewhere.
     */
    private final WeakHashMap<TextView, String[]> originals = new WeakHashMap<>();
    private JSONObject entries;

    private UiLanguage(Activity activity, WebView web, Supplier<String> origin, View root) {
        this.activity = activity;
        this.web = web;
        this.origin = origin;
        this.root = root;
        JSONObject loaded;
        try (InputStream in = activity.getAssets().open("ui-locales.json");
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) bytes.write(buffer, 0, read);
            loaded = new JSONObject(bytes.toString("UTF-8"));
        } catch (Exception ignored) {
            // A missing or malformed asset leaves an empty table, so every string stays in its
            // source form.
            loaded = new JSONObject();
        }
        entries = loaded.optJSONObject("entries") == null
                ? new JSONObject() : loaded.optJSONObject("entries");
    }

    public static void bind(Activity activity, WebView web, Supplier<String> origin, View root) {
        UiLanguage language = new UiLanguage(activity, web, origin, root);
        INSTANCES.put(activity, new WeakReference<>(language));
        web.addJavascriptInterface(language, "FruitLanguageNative");
        // Re-applying on every layout pass catches views added or relabelled after bind.
        root.getViewTreeObserver().addOnGlobalLayoutListener(() -> language.apply(root));
        language.apply(root);
    }

    private int index() {
        String code = getUiLanguage();
        for (int i = 0; i < CODES.length; i++) if (CODES[i].equals(code)) return i;
        // An unknown stored code falls back to the source language.
        return 0;
    }

    @JavascriptInterface public String getUiLanguage() {
        // Defaults to zh-CN, which maps to index 0 and so to untranslated text.
        return activity.getPreferences(Activity.MODE_PRIVATE).getString("ui-language", "zh-CN");
    }

    @JavascriptInterface public void setUiLanguage(String code) {
        boolean supported = false;
        for (String candidate : CODES) if (candidate.equals(code)) supported = true;
        if (!supported) return;
        // JavaScript interface calls arrive off the UI thread, so the WebView and views are
        // touched only inside runOnUiThread.
        activity.runOnUiThread(() -> {
            String url = web.getUrl();
            if (url == null) return;
            Uri current = Uri.parse(url);
            // The change is accepted only while the WebView shows a page whose scheme and
            // authority equal the expected origin; a null URL also refuses it.
            if (!origin.get().equals(current.getScheme() + "://" + current.getAuthority())) return;
            activity.getPreferences(Activity.MODE_PRIVATE).edit()
                    .putString("ui-language", code).apply();
            apply(root);
        });
    }

    private String translate(String source) {
        int index = index();
        if (index == 0 || !entries.has(source) || entries.optJSONArray(source) == null)
            return source;
        JSONArray values = entries.optJSONArray(source);
        // A translation array shorter than the index falls back to the source string.
        return values.optString(index - 1, source);
    }

    public static String text(Activity activity, String source) {
        WeakReference<UiLanguage> reference = INSTANCES.get(activity);
        UiLanguage language = reference == null ? null : reference.get();
        return language == null ? source : language.translate(source);
    }

    private void apply(View view) {
        // A WebView is also a ViewGroup; returning here keeps the walk out of its internal
        // children.
        if (view instanceof WebView) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String current = text.getText().toString();
            String[] previous = originals.get(text);
            // If the label still shows the last translation, the stored source is reused;
            // otherwise the text was changed elsewhere and becomes the new source. Example: source
            // S shown as English E; the next pass sees E equal to previous[1], so switching to ja
            // translates S, not E.
            String source = previous != null && current.equals(previous[1])
                    ? previous[0] : current;
            String translated = translate(source);
            originals.put(text, new String[]{source, translated});
            // setText is skipped when nothing changes, so a layout pass does not rewrite every
            // label.
            if (!current.equals(translated)) text.setText(translated);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) apply(group.getChildAt(i));
        }
    }
}
