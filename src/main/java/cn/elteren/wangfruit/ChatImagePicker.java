/*
 * Connects a WebView file-chooser request to either a camera capture or the system photo/video
 * picker, and hands back one content URI or null. open stores the waiting callback and the current
 * page URL, removes day-old capture files, and creates an empty output file that ChatPhotoProvider
 * serves before it launches the activity. result is fed from the activity's result hook and
 * delivers only if the page URL is unchanged and the URI has a content scheme. result and cancel
 * both clear the shared callback, page, file and URI state and revoke the URI grants, so another
 * open can start.
 */
package cn.elteren.wangfruit;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public final class ChatImagePicker {
  /**
   * Request code that result uses to recognise its own activity result; any other code returns
   * false so the caller can route it elsewhere.
   */
  public static final int REQUEST = 903;
  private final Activity activity;
  private final WebView web;
  /**
   * Non-null only while a launched chooser awaits its result; open uses it to refuse a second
   * request.
   */
  private ValueCallback<Uri[]> callback;
  private String page;
  private File cameraFile;
  private Uri cameraUri;

  public ChatImagePicker(Activity activity, WebView web) {
    this.activity = activity;
    this.web = web;
  }

  /**
   * A second open while one is pending is answered at once with null, and the first request keeps
   * its state; every path, failure included, returns true.
   */
  public boolean open(ValueCallback<Uri[]> values, boolean capture, String[] accepted) {
    if (callback != null) {
      values.onReceiveValue(null);
      return true;
    }
    callback = values;
    page = web.getUrl();
    try {
      boolean video = false;
      for (String type : accepted) {
        video |= type != null && type.startsWith("video/");
      }
      File dir = ChatPhotoProvider.directory(activity);
      dir.mkdirs();
      File[] files = dir.listFiles();
      if (files != null) {
        for (File item : files) {
          // Deletes files last modified more than 24 hours (86,400,000 ms) ago, including
          // delivered captures that result leaves in place.
          if (item.lastModified() < System.currentTimeMillis() - 86_400_000L) item.delete();
        }
      }
      Intent intent;
      if (capture) {
        // A random UUID name plus .jpg or .mp4 fits the pattern ChatPhotoProvider.photo accepts,
        // so the camera app can open it through the provider.
        cameraFile = new File(dir, UUID.randomUUID() + (video ? ".mp4" : ".jpg"));
        // The file must exist before launch because the provider rejects URIs whose file is
        // missing.
        if (!cameraFile.createNewFile()) throw new IOException();
        cameraUri = Uri.parse("content://" + activity.getPackageName() + ".chatphotos/" + cameraFile.getName());
        intent = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
        if (video) {
          intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0); // 0=低质量, 1=高质量
          intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60); // 60秒限制
          intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 8000000L); // 8MB限制
        }
        // The ClipData and grant flags give the camera app read and write access to the content
        // URI; revoke later withdraws them.
        intent.setClipData(ClipData.newRawUri("chat-photo", cameraUri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      } else {
        intent = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? MediaStore.ACTION_PICK_IMAGES : Intent.ACTION_PICK);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) intent.setDataAndType(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, video ? "video/*" : "image/*");
        else intent.setType(video ? "video/*" : "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      }
      try {
        activity.startActivityForResult(intent, REQUEST);
      } catch (ActivityNotFoundException error) {
        // Only the API 33+ picker gets a retry with ACTION_PICK; a camera failure or an
        // older-version failure reaches the outer catch, which cancels and shows a toast.
        if (capture || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) throw error;
        Intent fallback = new Intent(Intent.ACTION_PICK);
        fallback.setDataAndType(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, video ? "video/*" : "image/*");
        fallback.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(fallback, REQUEST);
      }
      return true;
    } catch (Exception error) {
      cancel();
      Toast.makeText(activity, UiLanguage.text(activity, capture ? "无法打开相机，请从相册选择照片" : "无法打开系统相册，请检查手机相册应用"), Toast.LENGTH_LONG).show();
      return true;
    }
  }

  public boolean result(int request, int code, Intent data, boolean allowCapture) {
    if (request != REQUEST) return false;
    // The request was already answered (e.g. by cancel), so the result is consumed and ignored.
    if (callback == null) return true;
    Uri captured = null;
    // 处理拍照或相册选择结果
    if (code == Activity.RESULT_OK) {
      // A non-empty capture file means the camera wrote output; otherwise the URI returned in data
      // is used.
      if (cameraFile != null && cameraFile.length() > 0) {
        // 拍照模式：使用我们创建的 cameraUri
        captured = cameraUri;
      } else if (data != null) {
        // 选择模式：使用返回的 Intent data
        captured = data.getData();
      }
    }
    // Delivery needs allowCapture, the WebView still on the exact URL recorded in open, and a
    // content: URI; anything else answers null.
    boolean deliver = allowCapture && page != null && page.equals(web.getUrl()) && captured != null && "content".equals(captured.getScheme());
    // The callback is cleared before it is invoked, so an open made from inside the callback is
    // not refused.
    ValueCallback<Uri[]> waiting = callback;
    callback = null;
    revoke();
    if (!deliver && cameraFile != null) cameraFile.delete();
    cameraFile = null;
    cameraUri = null;
    page = null;
    waiting.onReceiveValue(deliver ? new Uri[] { captured } : null);
    return true;
  }

  private void revoke() {
    if (cameraUri != null) activity.revokeUriPermission(cameraUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
  }

  /**
   * Does nothing harmful when nothing is pending; otherwise deletes the capture file and answers
   * the callback with null.
   */
  public void cancel() {
    revoke();
    if (cameraFile != null) cameraFile.delete();
    cameraUri = null;
    cameraFile = null;
    page = null;
    ValueCallback<Uri[]> waiting = callback;
    callback = null;
    if (waiting != null) waiting.onReceiveValue(null);
  }
}
