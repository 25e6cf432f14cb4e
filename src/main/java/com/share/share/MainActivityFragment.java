/*
 * Hosts the app's main WebView: it loads a home page whose address can be replaced by a remote
 * config, shows a share bar on matching pages, collects share data, and opens ShareActivity. Share
 * data comes from several places: page titles, the first image request on a share page, the
 * JavaScript bridge, and a JSON or text reply fetched when the share button is tapped.
 * ShareImageTask downloads and caches the share image and then always calls startShare, which
 * resets shareType. checkUpdate runs from onCreateView and then every 30 minutes. It can swap the
 * home page, store platform lists and offer an APK update. onCreate must run before onCreateView,
 * because it sets context, wxApi and the headers that every load uses.
 */
package com.share.share;

import analytics.PageAnalytics;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.fm.openinstall.InstallData;
import com.fm.openinstall.InstallListener;
import com.fm.openinstall.OpenInstall;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.hdl.myhttputils.HttpCallback;
import com.hdl.myhttputils.MyHttpUtils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.shenfan.updateapp.UpdateService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Usable only inside an activity that implements OnFragmentInteractionListener, because onAttach
 * throws otherwise.
 */
public class MainActivityFragment extends Fragment {
    WebView webView;
    View rootView;
    /**
     * Static, so a replacement made in onCreateView (from the saved "homeurl" preference) or in
     * checkUpdate (from the config's "homeurl") lasts for every instance in the process.
     */
    private static String homeUrl = "http://home.example/index/home/ar/1/version/1.31";

    /**
     * Bound to the Looper of the thread that constructs the fragment; it schedules
     * refreshRunnable.
     */
    Handler handler = new Handler();
    /**
     * Extra request headers sent with every loadUrl issued from this class; onCreate fills
     * "open-channel" and "open-data".
     */
    Map<String, String> headers = new HashMap<String, String>();
    /**
     * Taken from the launching intent's "openUrl" query parameter; loadHomePage loads it once
     * after the home page and then clears it.
     */
    String openUrl;
    OnFragmentInteractionListener listener;

    /**
     * Passed to ShareActivity as "ShareType"; shareImage sets it to 100 for one share, and
     * startShare restores defaultShareType afterwards.
     */
    int shareType;
    String analyzeUrl;
    String shareUrl;
    String shareTitle;
    String shareImageUrl;
    String shareContent;
    String shareUrlCircle;
    String shareAppInfo;
    /**
     * Set in onPageStarted for share pages; it gates the content extraction in onPageFinished and
     * the image sniffing in shouldInterceptRequest.
     */
    boolean shareEnabled = false;
    LinearLayout shareLayout;
    /**
     * Once true, later image requests are ignored, so shareImageUrl keeps the first image URL seen
     * while sharing was enabled.
     */
    boolean imageDetected = false;
    Button shareButton;
    Context context;
    ProgressDialog progressDialog;
    String versionName = "";
    String updateDesc = "";
    /**
     * Default update package URL; the config's "url" key overwrites it before any update dialog
     * can appear.
     */
    String apkUrl = "http://download.example/down/app.apk";
    /**
     * When 1, either button of the update dialog finishes the activity, so the user cannot keep
     * using the current version.
     */
    int updateType = 0;
    /**
     * Held between onShowFileChooser and onActivityResult (request 10000), then cleared so the
     * WebView gets exactly one answer.
     */
    ValueCallback<Uri[]> filePathCallback;
    /**
     * Time of the last login request sent from onPageStarted, used to allow at most one request
     * per 30 seconds.
     */
    long lastLoginTime = 0;
    JSONObject needAppInfo;
    String userCenterUrl;
    /**
     * Set from the config's "sharetype", or 100 when the key is absent; startShare resets
     * shareType to this value after each share.
     */
    int defaultShareType;

    /**
     * Reposts itself every 30 * 60 * 1000 = 1,800,000 ms after each check; onCreateView schedules
     * the first run and onDestroy removes it.
     */
    Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            checkUpdate();
            handler.postDelayed(this, 30 * 60 * 1000);
        }
    };
    /**
     * Last started URL that turned the share bar on; the share button derives the share request
     * URL from it.
     */
    String currentPageUrl;
    IWXAPI wxApi;
    private static String wxAppId;

    public MainActivityFragment() {
    }

    /**
     * Removes script blocks first, then style blocks, then any remaining tag, all
     * case-insensitively, and finally trims. The order matters: stripping bare tags first would
     * leave script and style bodies in the text. The lazy [\s\S]*? ends each block at its first
     * closing tag, so "<p>Hi<script>a()</script><script>b()</script></p>" gives "Hi".
     */
    public static String stripHtml(String htmlStr) {
        // <script[^>]*?>[\s\S]*?<\/script>
        int flags = Pattern.CASE_INSENSITIVE;
        String regEx = "<script[^>]*?>[\\s\\S]*?<\\/script>";

        Pattern p_script = Pattern.compile(regEx, flags);

        Matcher m_script = p_script.matcher(htmlStr);
        htmlStr = m_script.replaceAll(""); //过滤script标签

        regEx = "<style[^>]*?>[\\s\\S]*?<\\/style>";
        p_script = Pattern.compile(regEx, flags);
        m_script = p_script.matcher(htmlStr);
        htmlStr = m_script.replaceAll(""); //过滤style标签

        regEx = "<[^>]+>";
        p_script = Pattern.compile(regEx, flags);
        m_script = p_script.matcher(htmlStr);
        htmlStr = m_script.replaceAll(""); //过滤html标签

        return htmlStr.trim(); //返回文本字符串
    }

    /**
     * The queued openUrl load runs 400 ms after the home page load starts and is then cleared, so
     * a deep link opens once on top of the home page. Called on first creation, when a saved state
     * has expired, and when the config changes homeUrl.
     */
    private void loadHomePage() {
        webView.loadUrl(homeUrl, headers);
        if (!TextUtils.isEmpty(openUrl)) {
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    webView.loadUrl(openUrl, headers);
                    openUrl = null;
                }
            }, 400);
        }
    }

    /**
     * Copies the share fields into a ShareActivity intent. An empty platform means "WX|Circle".
     * The bitmap argument is only a marker string: ShareImageTask passes "shareImage" after
     * writing shareImage.png to the external cache, and invite shares pass null, so no "bitmap"
     * extra is added. shareType is reset after launch so the one-off type 100 from shareImage does
     * not carry over. Any exception, including a null platform, ends in the failure toast.
     */
    private void startShare(String bitmap, String platform) {
        try {
            if (platform.trim().length() == 0) {
                platform = "WX|Circle";
            }
            Intent intent = new Intent(context, ShareActivity.class);
            intent.putExtra("AnalyzeUrl", analyzeUrl);
            intent.putExtra("ShareUrl", shareUrl);
            intent.putExtra("ShareTitle", shareTitle);
            intent.putExtra("ShareImgUrl", shareImageUrl);
            intent.putExtra("ShareContent", shareContent);
            intent.putExtra("ShareUrlCircle", shareUrlCircle);
            intent.putExtra("ShareType", shareType);
            if (bitmap != null) {
                intent.putExtra("bitmap", bitmap);
            }
            intent.putExtra("token", "");
            intent.putExtra("platform", platform);
            intent.putExtra("shareapp", shareAppInfo);
            startActivity(intent);
            shareType = defaultShareType;
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(context, "分享失败", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a non-cancelable yes/no dialog, shown only when the activity is not finishing. "Yes"
     * starts downloadApk with the current apkUrl.
     */
    private void showUpdateDialog(String title, String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(title).setMessage(msg);
        if (!getActivity().isFinishing()) {
            alertDialogBuilder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Toast.makeText(context, "已经开始下载，通知栏查看进度", Toast.LENGTH_LONG).show();
                    downloadApk(apkUrl);
                    if (updateType == 1) {
                        getActivity().finish();
                    }
                }
            }).setNegativeButton("否", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    if (updateType == 1) {
                        getActivity().finish();
                    }
                }
            }).setCancelable(false);
            alertDialogBuilder.show();
        }
    }

    /**
     * Registered as "local_obj" in onCreateView; page script calls these methods, and they write
     * straight into the share fields.
     */
    final class JsShareBridge {
        @JavascriptInterface
        public void showSource(String html) {
            // Reached through the script injected in onPageFinished. The stripped text is kept to
            // at most 30 characters and trimmed again, because the cut can leave trailing spaces;
            // for example, a 45-character text keeps its first 30.
            shareContent = stripHtml(html);
            shareContent = shareContent.trim();
            if (shareContent.length() > 30) {
                shareContent = shareContent.substring(0, 30);
                shareContent = shareContent.trim();
            }
        }

        @JavascriptInterface
        public void shareImage(String imageUrl) {
            shareUrl = "";
            shareTitle = "";
            shareImageUrl = "";
            shareContent = "";
            shareUrlCircle = "";
            shareType = 100;
            ShareImageTask shareImageTask = new ShareImageTask();
            shareImageTask.execute(imageUrl);
        }
    }

    /**
     * 同步一下cookie
     */
    private void syncCookies() {
        // Flushes WebView cookies to storage: flush() on API 21 and later, CookieSyncManager on
        // older versions. Called on both pause and resume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager.createInstance(context).sync();
        }
    }

    /**
     * Saves the image at longClickImageUrl into the external Download folder and returns a message
     * string that onPostExecute shows as a toast. The field is read when the task runs, not when
     * it was created.
     */
    final class DownloadImageTask extends AsyncTask<Object, Object, String> {

        private String downloadImage() {
            try {
                String dirctory = Environment.getExternalStorageDirectory().toString();
                File file = new File(dirctory + "/Download");
                if (!file.exists()) {
                    file.mkdirs();
                }
                //根据后缀判断扩展名
                int lastPoint = longClickImageUrl.lastIndexOf(".");
                String imageTp = longClickImageUrl.substring(lastPoint);
                if (imageTp.endsWith("?id=0")) {
                    imageTp = imageTp.replace("?id=0", "");
                }

                file = new File(dirctory + "/Download/" + new Date().getTime() + imageTp);
                InputStream is = null;
                HttpURLConnection conn = (HttpURLConnection) new URL(longClickImageUrl).openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(20000);
                // Any status other than 200 returns a failure message holding the code and reason,
                // and no file is created.
                if (conn.getResponseCode() == 200) {
                    is = conn.getInputStream();
                } else {
                    return "保存失败！" + conn.getResponseCode() + " " + conn.getResponseMessage();
                }
                byte[] buffer = new byte[4096];
                int len = 0;
                FileOutputStream outStream = new FileOutputStream(file);
                try {
                    while ((len = is.read(buffer)) != -1) {
                        outStream.write(buffer, 0, len);
                    }
                } finally {
                    outStream.close();
                    is.close();
                }
                return "图片已保存至：" + file.getAbsolutePath();
            } catch (Exception e) {
                return "保存失败！" + e.getLocalizedMessage();
            }
        }

        @Override
        protected String doInBackground(Object... params) {
            return downloadImage();
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // A cancelled task shows nothing; the application context keeps the toast
                // independent of the activity.
                if (isCancelled()) {
                    return;
                }

                Toast.makeText(context.getApplicationContext(), result, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads the share image, adds the share frame when a link will be shared, and writes it as
     * PNG to the external cache as shareImage.png, replacing the previous file. The result is
     * always the marker "shareImage", so onPostExecute always proceeds to startShare, even after a
     * failed download.
     */
    final class ShareImageTask extends AsyncTask<String, Object, String> {

        private String downloadImage(String... urls) {
            try {
                URL url = new URL(urls[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(20000);
                // Connect timeout of 20 s and read timeout of 5 * 60 * 1000 = 300,000 ms (five
                // minutes) for large images.
                conn.setReadTimeout(5 * 60 * 1000);
                Bitmap image = null;
                if (conn.getResponseCode() == 200) {
                    InputStream is = conn.getInputStream();
                    image = BitmapFactory.decodeStream(is);
                    is.close();
                    // The frame is added only when a link will be shared; the original bitmap is
                    // recycled once the framed copy replaces it.
                    if (!TextUtils.isEmpty(shareUrlCircle) || !TextUtils.isEmpty(shareUrl)) {
                        Bitmap newImage = BitmapUtils.toShareBitmap(image);
                        image.recycle();
                        image = newImage;
                    }
                    try {
                        String path = context.getExternalCacheDir().getPath() + "/shareImage.png";
                        File file = new File(path);
                        if (!file.exists()) {
                            file.createNewFile();
                        }

                        OutputStream out = new FileOutputStream(file);
                        try {
                            image.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                        } finally {
                            out.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Recycled after writing, because only the cached file is used later.
                    image.recycle();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return "shareImage";
        }

        @Override
        protected String doInBackground(String... params) {
            return downloadImage(params);
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismisses the dialog shown by the share button, then shares with an empty platform,
            // which startShare turns into "WX|Circle".
            if (progressDialog != null) {
                progressDialog.cancel();
            }
            startShare(result, "");
        }
    }

    /**
     * Fetches the remote config from the "configurl" preference (or the built-in default), with
     * the app's version name as the "version" query. A body that is not JSON is ignored, and so
     * are network failures. Each key sits in its own try, so a missing key only skips that
     * setting. The update block is the exception: it needs all five keys, "url", "versioncode",
     * "versionname", "updatedesc" and "updatetype", before it shows anything.
     */
    private void checkUpdate() {
        new MyHttpUtils().url(SpUtils.getString(context, "configurl", "http://203.0.113.10/config.php") + "?version=" + AppInfoUtils.getVersionName(context, context.getPackageName())).execute(new HttpCallback() {
            @Override
            public void onSucceed(Object str) {

                JSONObject json = null;
                try {
                    json = new JSONObject((String) str);
                } catch (JSONException e) {
                    return;
                }
                try {
                    String url = json.getString("homeurl");
                    // Only a non-empty address that differs from the current homeUrl reloads the
                    // WebView and is saved, so repeated checks with the same config do not reload
                    // the page.
                    if (!TextUtils.isEmpty(url) && !url.equals(homeUrl)) {
                        homeUrl = url;
                        loadHomePage();
                        SpUtils.putString(context, "homeurl", url);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    String fakePlatformInfo = json.getString("newapp");
                    // Stored for the share button, which reads this JSON array of platform entries
                    // before every share.
                    SpUtils.putString(context, "fakePlatformInfo", fakePlatformInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    if (json.has("sharetype")) {
                        defaultShareType = json.getInt("sharetype");
                    } else {
                        defaultShareType = 100;
                    }
                    // Also overwrites any pending shareType, so a check that lands between setting
                    // type 100 and sharing replaces it.
                    shareType = defaultShareType;
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    String tiaoAppInfo = json.getString("tiaoapp");
                    SpUtils.putString(context, "tiaoAppInfo", tiaoAppInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    if (json.has("needapp")) {
                        needAppInfo = json.getJSONObject("needapp");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    if (json.has("shareapp")) {
                        shareAppInfo = json.getJSONObject("shareapp").toString();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    userCenterUrl = json.getString("uc");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    apkUrl = json.getString("url");
                    String versionCodeStr = json.getString("versioncode");
                    versionName = json.getString("versionname");
                    updateDesc = json.getString("updatedesc");
                    updateType = json.getInt("updatetype");

                    // A version code that cannot be parsed stays 0, so no dialog appears. For
                    // example, local 12 with server "13" prompts; local 12 with "abc" does not.
                    int newVersionCode = 0;
                    try {
                        newVersionCode = Integer.parseInt(versionCodeStr);
                    } catch (NumberFormatException e) {
                    }

                    int myVersionCode = AppInfoUtils.getVersionCode(context, context.getPackageName());
                    if (myVersionCode < newVersionCode) {
                        showUpdateDialog("版本更新", "最新版本：" + versionName + "\r\n" + "更新内容：\r\n" + updateDesc);
                    }
                } catch (JSONException e) {
                    return;
                }

            }

            @Override
            public void onFailed(Throwable throwable) {

            }
        });
    }

    /**
     * 下载APK
     */
    public void downloadApk(String url) {
        // Starts an UpdateService download of the given URL; it is used both for the app's own
        // update and for installing the platforms listed in fakePlatformInfo.
        UpdateService.Builder builder = UpdateService.Builder.create(url);
        builder.icon = -1;
        builder.smallIcon = -1;
        builder.build(context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 10000 is the request code used by onShowFileChooser. parseResult gives null for a
        // cancelled pick, which tells the WebView that nothing was chosen.
        if (requestCode == 10000) {
            if (filePathCallback != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    filePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                }
                filePathCallback = null;
            }
        }
    }

    String longClickImageUrl;

    /**
     * Lowercases the URL and drops a trailing "?id=0" (five characters) before checking image
     * extensions. "A.JPG?id=0" gives true, while "a.jpg?x=1" gives false because the query is not
     * removed.
     */
    private static boolean isImageUrl(String url) {
        url = url.toLowerCase();
        if (url.endsWith("?id=0")) {
            url = url.substring(0, url.length() - 5);
        }
        if (url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".png") || url.endsWith(".gif") || url.endsWith(".bmp")) {
            return true;
        }
        return false;
    }


    /**
     * 通过fragment和activity通信
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called at every page start with the WebView's back-navigation state.
         */
        void onPageStateChanged(WebView webView, boolean canBack);

        /**
         * Called with each page title the WebView receives.
         */
        void onTitleChanged(String title);
    }

    /**
     * Static map filled by the OpenInstall callback. onCreate copies whatever it holds at that
     * moment into headers, so a callback that arrives later updates only the map.
     */
    public static Map<String, String> openInstallParams = new HashMap<String, String>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Wires the share button, back key, WebView settings, clients and long-press and download
        // handlers, then picks the start page and begins the config schedule.
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        webView = rootView.findViewById(R.id.wv_main_webView);
        shareLayout = rootView.findViewById(R.id.ll_main_share_ll);
        shareButton = rootView.findViewById(R.id.btn_main_share_open);
        // Before sharing, checks each fakePlatformInfo entry (name, install, url, message) whose
        // name appears in SharePlatforms.packageNames. The first installed platform ends the
        // check. A missing platform with install == 1 and a URL shows an install prompt and
        // cancels this share. For example, with [A missing, install 0], [B installed], A is
        // skipped and B lets the share continue. Parse errors or missing keys are caught, and the
        // share goes ahead.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //先检查服务器下发的平台是否已安装
                String fakePlatformInfo = SpUtils.getString(context, "fakePlatformInfo", "");
                if (!TextUtils.isEmpty(fakePlatformInfo)) {
                    try {
                        JsonParser parser = new JsonParser();
                        JsonArray array = parser.parse(fakePlatformInfo).getAsJsonArray();
                        for (int i = 0; i < array.size(); i++) {
                            String name = array.get(i).getAsJsonObject().get("name").getAsString();
                            int install = array.get(i).getAsJsonObject().get("install").getAsInt();
                            String url = array.get(i).getAsJsonObject().get("url").getAsString();
                            String message = array.get(i).getAsJsonObject().get("message").getAsString();
                            if (SharePlatforms.packageNames.containsKey(name)) {
                                boolean pd = PackageUtils.isInstalled(context, SharePlatforms.packageNames.get(name));
                                if (pd) {
                                    break;
                                } else {
                                    if (install == 1 && !TextUtils.isEmpty(url)) {
                                        if (TextUtils.isEmpty(message)) {
                                            message = "请安装App再进行分享";
                                        }
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                                        final String rUrl = url;
                                        alertDialogBuilder.setTitle("提示").setMessage(message);
                                        if (!getActivity().isFinishing()) {
                                            alertDialogBuilder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    Toast.makeText(context, "已经开始下载，通知栏查看进度", Toast.LENGTH_LONG).show();
                                                    downloadApk(rUrl);
                                                }
                                            }).setNegativeButton("否", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            }).setCancelable(false);
                                            alertDialogBuilder.show();
                                        }
                                        return;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // The dialog stays up until a callback or ShareImageTask cancels it. Invite pages
                // map "Invite/index" to "AppInvite/index", and others map "mod=index" to
                // "mod=app"; for example, ".../detail?mod=index&id=5" is fetched as
                // ".../detail?mod=app&id=5".
                progressDialog = ProgressDialog.show(context, "", "正在获取分享信息...", false);
                final boolean isInvite = currentPageUrl.contains("Invite/index");
                if (isInvite) {
                    shareUrl = currentPageUrl.replace("Invite/index", "AppInvite/index");
                } else {
                    shareUrl = currentPageUrl.replace("mod=index", "mod=app");
                }
                HttpCallback callback = new HttpCallback() {
                    @Override
                    public void onSucceed(Object str) {
                        // Invite replies are plain text used as the title; every other field is
                        // cleared and the share is limited to "WX|QQ".
                        if (isInvite) {
                            shareTitle = (String) str;
                            analyzeUrl = "";
                            shareUrl = "";
                            shareContent = "";
                            shareImageUrl = "";
                            shareUrlCircle = "";
                            if (progressDialog != null) {
                                progressDialog.cancel();
                            }
                            startShare(null, "WX|QQ");
                        } else {
                            JSONObject json = null;
                            try {
                                // Requires furl, title, desc, img and qurl; api is optional. A
                                // failure dismisses the dialog and stops, while success hands off
                                // to ShareImageTask, which dismisses the dialog and opens the
                                // share.
                                json = new JSONObject((String) str);
                                shareUrl = json.getString("furl");
                                shareTitle = json.getString("title");
                                shareContent = json.getString("desc");
                                shareImageUrl = json.getString("img");
                                shareUrlCircle = json.getString("qurl");
                                if (json.has("api")) {
                                    analyzeUrl = json.getString("api");
                                } else {
                                    analyzeUrl = "";
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                if (progressDialog != null) {
                                    progressDialog.cancel();
                                }
                                Toast.makeText(context, "获取信息出错", Toast.LENGTH_LONG).show();
                                return;
                            }
                            new ShareImageTask().execute(shareImageUrl);
                        }
                    }

                    @Override
                    public void onFailed(Throwable throwable) {
                        if (progressDialog != null) {
                            progressDialog.cancel();
                        }
                        Toast.makeText(context, "获取信息失败", Toast.LENGTH_LONG).show();
                    }
                };
                new MyHttpUtils().url(shareUrl).execute(callback);
            }
        });
        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back steps through WebView history while possible; returning false otherwise
                // lets the activity handle the key.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                }
                return false;
            }
        });
        webView.setHttpAuthUsernamePassword("10.0.0.172", "", "", "");
        WebSettings webSettings = webView.getSettings();
        //将当前的UA加上特殊的标记
        String ua = webSettings.getUserAgentString() + " demoapp_android 1.5 deviceId/"
                + AppInfoUtils.getDeviceId(context) + " version/" + AppInfoUtils.getVersionName(context, context.getPackageName());
        webSettings.setUserAgentString(ua);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webSettings.setLoadWithOverviewMode(true);

        //支持js
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf8");
        //允许访问文件
        webSettings.setAllowFileAccess(true);
        webView.setTag("webView");
        // The name "local_obj" must match the object used by the script injected in
        // onPageFinished.
        webView.addJavascriptInterface(new JsShareBridge(), "local_obj");

        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Page titles also become the default share title until a share reply overwrites
                // it.
                shareTitle = title;
                if (listener != null)
                    listener.onTitleChanged(title);
            }

            // For Android  >= 5.0
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                super.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                MainActivityFragment.this.filePathCallback = filePathCallback;

                Intent intent = fileChooserParams.createIntent();
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                String type = "*/*";
                if (fileChooserParams != null) {
                    if (fileChooserParams.getAcceptTypes() != null && fileChooserParams.getAcceptTypes().length > 0) {
                        type = fileChooserParams.getAcceptTypes()[0];
                        if (TextUtils.isEmpty(type)) {
                            type = "*/*";
                        }
                    }
                }
                intent.setType(type);
                CharSequence title = fileChooserParams.getTitle();
                if (TextUtils.isEmpty(title)) {
                    title = "选择文件";
                }
                startActivityForResult(Intent.createChooser(intent, title), 10000);
                return true;
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Registration links are reloaded through loadUrl so the custom headers go with
                // them; every other URL returns false and loads normally. The two overloads cover
                // newer and older API levels.
                if (url.contains("/register/reg")) {
                    view.loadUrl(url, headers);
                    return true;
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("/register/reg")) {
                    view.loadUrl(url, headers);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (shareEnabled) {
                    //得到html
                    view.loadUrl("javascript:window.local_obj.showSource('<head>'+document.getElementsByClassName('content')[0].innerHTML+'</head>');");
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                if (listener != null) {
                    listener.onPageStateChanged(view, view.canGoBack());
                }
                // Any URL containing "detail" or "Invite/index" shows the share bar and becomes
                // currentPageUrl; invite pages get a different button label.
                if (url.contains("detail") || url.contains("Invite/index")) {
                    shareLayout.setVisibility(View.VISIBLE);
                    shareEnabled = true;
                    currentPageUrl = url;
                    if (url.contains("Invite/index")) {
                        shareButton.setText("马上邀请");
                    } else {
                        shareButton.setText("点击分享");
                    }
                } else {
                    shareLayout.setVisibility(View.GONE);
                    shareEnabled = false;
                }
                if (url.contains("/withdraw/yijian") || url.contains("/login/wx")) {
                    // Sends a SendAuth request at most once per 30,000 ms. For example, a start at
                    // t sends it, a start at t+10 s is skipped, and a start at t+31 s sends it
                    // again.
                    boolean expired = (lastLoginTime + 30 * 1000) < System.currentTimeMillis();

                    if (expired) {
                        SendAuth.Req req = new SendAuth.Req();
                        req.scope = "snsapi_userinfo";
                        req.state = "wechat_sdk_demo_test";
                        wxApi.sendReq(req);
                        lastLoginTime = System.currentTimeMillis();
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Only observes requests: it notes the first image URL on a share page and returns
                // the default response, so loading is unchanged.
                if (shareEnabled && !imageDetected) {
                    String url = request.getUrl().toString();
                    if (isImageUrl(url)) {
                        shareImageUrl = url;
                        imageDetected = true;
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // The SDK check limits this overload to devices below API 21, leaving newer ones
                // to the request-based overload above.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && shareEnabled && !imageDetected) {
                    if (isImageUrl(url)) {
                        shareImageUrl = url;
                        imageDetected = true;
                    }
                }
                return super.shouldInterceptRequest(view, url);
            }
        });

        //长按
        webView.setLongClickable(true);
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (v instanceof WebView) {
                    WebView webView = (WebView) v;
                    WebView.HitTestResult hitTestResult = webView.getHitTestResult();
                    if (hitTestResult != null) {
                        int type = hitTestResult.getType();
                        // Only image hits prompt; the URL is stored in longClickImageUrl for
                        // DownloadImageTask. Returning false keeps the WebView's default
                        // long-press behaviour.
                        if (type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                            longClickImageUrl = hitTestResult.getExtra();
                            new AlertDialog.Builder(context).setMessage("是否保存图片？").setPositiveButton("是", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Toast.makeText(context, "图片开始下载", Toast.LENGTH_SHORT).show();
                                    new DownloadImageTask().execute();
                                }
                            }).setNegativeButton("否", null).show();
                        }
                    }
                }
                return false;
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                int writePerm = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // Without write permission it asks for it and drops this download, so the user has
                // to start it again after granting.
                if (writePerm != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                    return;
                }

                try {
                    // Treats the URL as a data URI and decodes the Base64 after the first comma,
                    // so "data:image/png;base64,AAAA" yields the bytes of "AAAA". A URL without a
                    // comma throws and shows the failure toast, as does a missing Download folder.
                    byte[] bytes = Base64.decode(url.split("\\,")[1], Base64.DEFAULT);
                    String dirctory = Environment.getExternalStorageDirectory().toString();
                    String path = dirctory + "/Download/" + System.currentTimeMillis() + ".png";
                    FileOutputStream os = new FileOutputStream(path);
                    os.write(bytes);
                    os.close();
                    Toast.makeText(context, "保存图片完成", Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(context, "保存图片失败", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // A saved home URL overrides the built-in default; otherwise the default is saved, so the
        // preference is always present afterwards.
        String localHomeUrl = SpUtils.getString(context, "homeurl", "");
        if (!TextUtils.isEmpty(localHomeUrl)) {
            homeUrl = localHomeUrl;
        } else {
            SpUtils.putString(context, "homeurl", homeUrl);
        }
        if (savedInstanceState != null) {
            // 只恢复30分钟内保存的页面状态
            long lastTime = SpUtils.getLong(context, "savetime");
            // Restores the saved WebView state only if onSaveInstanceState stored "savetime"
            // within the last 30 minutes; older states fall back to the home page.
            if (lastTime + 30 * 60 * 1000 > System.currentTimeMillis()) {
                webView.restoreState(savedInstanceState);
            } else {
                loadHomePage();
            }
        } else {
            loadHomePage();
        }
        // The first config check runs immediately, and refreshRunnable repeats it every 30 minutes
        // after that.
        checkUpdate();
        handler.postDelayed(refreshRunnable, 30 * 60 * 1000);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the periodic config checks, so none are posted for a destroyed fragment.
        handler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context is the host activity and is used by every dialog, toast and preference call;
        // openUrl comes from the launch intent's data URI.
        context = getActivity();
        if (this.getActivity().getIntent() != null && this.getActivity().getIntent().getData() != null) {
            openUrl = this.getActivity().getIntent().getData().getQueryParameter("openUrl");
        }

        wxAppId = this.getString(R.string.wexin_app_id);
        // The IWXAPI is created and registered here, before onPageStarted can send login requests
        // through it.
        wxApi = WXAPIFactory.createWXAPI(this.getActivity(), wxAppId, true);
        wxApi.registerApp(wxAppId);

        OpenInstall.getInstall(new InstallListener() {
            @Override
            public void onInstall(InstallData installData) {
                openInstallParams.put("open-channel", installData.getChannel());
                openInstallParams.put("open-data", installData.getData());
            }
        });
        // Copies the OpenInstall values into the WebView request headers.
        headers.put("open-channel", openInstallParams.get("open-channel"));
        headers.put("open-data", openInstallParams.get("open-data"));
    }

    @Override
    public void onPause() {
        super.onPause();

        // Ends page analytics and flushes cookies when leaving, so the session survives the
        // process being killed.
        PageAnalytics.onPageEnd(getClass().getName());
        syncCookies();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts page analytics and syncs cookies on each return to the foreground.
        PageAnalytics.onPageStart(getClass().getName());
        syncCookies();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The "savetime" stamp written next to the WebView state sets the 30-minute restore window
        // checked in onCreateView.
        webView.saveState(outState);
        SpUtils.putLong(context, "savetime", System.currentTimeMillis());
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }


}
