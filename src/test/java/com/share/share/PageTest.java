/*
 * Exercises the fragment's WebView features: saving an image on long press or from a data URL
 * download, the file chooser, the login page's one-time auth request, and restoring page state.
 * Each test starts MainActivity against AppTest's server. It then drives the WebView's listeners
 * and clients through Robolectric shadows instead of a real page.
 */
package com.share.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewFactoryProvider;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class PageTest extends AppTest {

    /**
     * Fakes a long press on an image URL and confirms the save dialog. It then returns the toast
     * that follows the start toast, which reports either the saved path or a failure.
     */
    String saveImageOnLongPress(WebView web, String url) throws InterruptedException {
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, url));
        shadowOf(web).getOnLongClickListener().onLongClick(web);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否保存图片？", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The first toast announces the download; the loop waits until a later toast replaces it.
        await(() -> !"图片开始下载".equals(ShadowToast.getTextOfLatestToast()));
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void longPressSavesImageToDownload() throws Exception {
        byte[] image = png(8, 8);
        pages.put("/pic.jpg", image);
        WebView web = webView(start());
        // The server ignores the query and serves /pic.jpg by path; the saved name must still end
        // in .jpg.
        String saved = saveImageOnLongPress(web, base + "/pic.jpg?id=0");
        String dir = Environment.getExternalStorageDirectory() + "/Download/";
        assertTrue(saved, saved.startsWith("图片已保存至：" + dir) && saved.endsWith(".jpg"));
        // The saved path is cut from the toast after its prefix, and its size equals the served
        // byte count, so the bytes are written unchanged.
        assertEquals(image.length, new File(saved.substring("图片已保存至：".length())).length());
        // The server answers 404 for this path, which yields a failure toast.
        assertTrue(saveImageOnLongPress(web, base + "/missing.png").startsWith("保存失败！"));
    }

    @Test
    public void dataUrlImageIsSavedOnlyWithStoragePermission() {
        MainActivity activity = start();
        DownloadListener listener = shadowOf(webView(activity)).getDownloadListener();
        // The payload is three bytes, so a successful save writes a 3-byte file.
        String url = "data:image/png;base64," + Base64.encodeToString(new byte[]{1, 2, 3}, Base64.NO_WRAP);
        // Without storage permission the listener only requests it: no toast and no file.
        listener.onDownloadStart(url, "", "", "image/png", 3);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        assertNull(ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        // The Download folder is made before the retry so the saved file can be listed from it.
        download.mkdirs();
        listener.onDownloadStart(url, "", "", "image/png", 3);
        assertEquals("保存图片完成", ShadowToast.getTextOfLatestToast());
        assertEquals(3, download.listFiles()[0].length());
        // A data URL with no comma and no payload fails with a toast.
        listener.onDownloadStart("data:image/png", "", "", "image/png", 3);
        assertEquals("保存图片失败", ShadowToast.getTextOfLatestToast());
    }

    /** plays the platform WebView provider's part in parsing a file chooser's result */
    @Implements(className = "android.webkit.WebViewFactory", isInAndroidSdk = false)
    public static class ShadowWebViewFactory {
        @Implementation
        protected static Object getProvider() {
            // The file chooser result is parsed through WebViewFactory.getProvider().getStatics().
            // Here every provider call returns the Statics proxy, and any Statics call returns a
            // one-element array holding the data of the result intent, its second argument.
            Object statics = Proxy.newProxyInstance(PageTest.class.getClassLoader(), new Class<?>[]{WebViewFactoryProvider.Statics.class},
                    (proxy, method, args) -> new Uri[]{((Intent) args[1]).getData()});
            return Proxy.newProxyInstance(PageTest.class.getClassLoader(), new Class<?>[]{WebViewFactoryProvider.class},
                    (proxy, method, args) -> statics);
        }
    }

    @Test
    @Config(shadows = ShadowWebViewFactory.class)
    public void fileChooserReturnsPickedFileToPage() {
        MainActivity activity = start();
        WebView web = webView(activity);
        List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> callback = received::add;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
        // Returning true tells the WebView the callback will be answered later.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, params));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // Only the low 16 bits are compared, since a support fragment's request code comes back
        // with the fragment index in the upper bits.
        assertEquals(10000, chooser.requestCode & 0xffff);
        assertEquals("选择文件", chooser.intent.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        Uri picked = Uri.parse("content://files/1");
        // Delivering the same result twice still leaves one call, so the callback is used at most
        // once.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, received.size());
        assertArrayEquals(new Uri[]{picked}, received.get(0));
    }

    @Test
    public void weChatLoginPageSendsAuthOnceIn30Seconds() {
        MainActivity activity = start();
        WebView web = webView(activity);
        List<BaseReq> sent = new ArrayList<>();
        // The field is replaced after start, so the auth request goes to the recording proxy.
        fragment(activity).wxApi = recordingWxApi(sent);
        shadowOf(web).getWebViewClient().onPageStarted(web, base + "/login/wx", null);
        // Starting the login page sends a SendAuth request with scope snsapi_userinfo.
        assertEquals("snsapi_userinfo", ((SendAuth.Req) sent.get(0)).scope);
        // A second page start right afterwards adds no request.
        shadowOf(web).getWebViewClient().onPageStarted(web, base + "/withdraw/yijian", null);
        assertEquals(1, sent.size());
    }

    @Test
    public void pageStateIsRestoredWithin30MinutesElseHomePageLoads() {
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        String home = SpUtils.getString(first.get(), "homeurl", "");
        // A pushed history entry makes the saved state hold a page other than home.
        shadowOf(webView(first.get())).pushEntryToHistory(base + "/detail?id=7");
        Bundle state = new Bundle();
        first.saveInstanceState(state);
        // Saving state stamps savetime with the current time in milliseconds.
        assertTrue(SpUtils.getLong(first.get(), "savetime") > System.currentTimeMillis() - 1000);

        // Restoring within the limit brings back the saved history, with the detail page current.
        MainActivity restored = Robolectric.buildActivity(MainActivity.class, launcher).setup(state).get();
        assertEquals(base + "/detail?id=7", webView(restored).copyBackForwardList().getCurrentItem().getUrl());

        // Back-dating savetime by 31 minutes puts it past the 30-minute limit, so the home page
        // loads instead of the saved state.
        SpUtils.putLong(restored, "savetime", System.currentTimeMillis() - 31 * 60 * 1000);
        MainActivity late = Robolectric.buildActivity(MainActivity.class, launcher).setup(state).get();
        assertEquals(home, shadowOf(webView(late)).getLastLoadedUrl());
    }
}
