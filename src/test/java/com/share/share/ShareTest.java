/*
 * Follows the share flow from page to share screen. It checks which pages show the share bar and
 * how the page's first image and text are captured. It also checks how article info fetched from
 * /detail?mod=app reaches ShareActivity as extras, and what ShareActivity sends for web pages,
 * invite text and images. Tests reuse one MainActivity through open. ShareActivity instances get a
 * recording IWXAPI after setup so the sent requests can be inspected.
 */
package com.share.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareTest extends AppTest {
    /**
     * Created lazily by open; a test that needs preferences set before the first page assigns both
     * fields itself.
     */
    MainActivity activity;
    WebView web;

    /** starts the app and opens a page, as the WebView reports it */
    void open(String url) {
        if (activity == null) {
            activity = start();
            web = webView(activity);
        }
        // Only onPageStarted is called, which is enough for the fragment to switch its share bar
        // and share mode.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
    }

    Button shareButton() {
        return activity.findViewById(R.id.btn_main_share_open);
    }

    Intent tapShareAndAwaitShareScreen() throws InterruptedException {
        shareButton().performClick();
        // The share screen starts only after a server round trip, so this polls instead of
        // checking at once.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** the share screen as started with the intent, with a test IWXAPI in its field */
    ShareActivity shareScreen(Intent intent, List<BaseReq> sent) {
        // The IWXAPI created in onCreate is swapped out after setup; onClick reads the field when
        // clicked.
        ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        screen.wxApi = recordingWxApi(sent);
        return screen;
    }

    @Test
    public void shareBarShowsOnSharePagesAndReadsContentAndFirstImage() {
        // Invite pages show the bar with an invite label, a list page hides it, and a detail page
        // with mod=index shows a share label.
        open(base + "/Invite/index");
        View bar = activity.findViewById(R.id.ll_main_share_ll);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("马上邀请", shareButton().getText().toString());
        open(base + "/list");
        assertEquals(View.GONE, bar.getVisibility());
        open(base + "/detail?mod=index&id=1");
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("点击分享", shareButton().getText().toString());

        WebViewClient client = shadowOf(web).getWebViewClient();
        // Only image requests count. The stylesheet is ignored, the upper-case .JPG matches with
        // its query kept, and that first image wins over the later PNG.
        client.shouldInterceptRequest(web, request(base + "/style.css"));
        client.shouldInterceptRequest(web, request(base + "/a.JPG?id=0"));
        client.shouldInterceptRequest(web, request(base + "/b.png"));
        MainActivityFragment fragment = fragment(activity);
        assertEquals(base + "/a.JPG?id=0", fragment.shareImageUrl);

        // When the page finishes, the fragment loads JavaScript that passes the page source to
        // showSource.
        client.onPageFinished(web, base + "/detail?mod=index&id=1");
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:window.local_obj.showSource("));
        MainActivityFragment.JsShareBridge page = (MainActivityFragment.JsShareBridge) shadowOf(web).getJavascriptInterface("local_obj");
        // Script and style contents are dropped, the leading space is trimmed and the text is cut
        // to 30 characters, so the last two are lost.
        page.showSource("<head><script>x()</script><style>p{}</style><p> 一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十多余</p></head>");
        assertEquals("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十", fragment.shareContent);
    }

    @Test
    public void requiredAppNotInstalledAsksAndDownloadsIt() throws InterruptedException {
        // fakePlatformInfo marks WX as required with a download URL; with that package missing,
        // tapping share asks to install instead of sharing.
        SpUtils.putString(activity = start(), "fakePlatformInfo",
                "[{\"name\":\"WX\",\"install\":1,\"url\":\"" + base + "/wx.apk\",\"message\":\"\"}]");
        web = webView(activity);
        open(base + "/detail?mod=index&id=1");
        shareButton().performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("请安装App再进行分享", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming enqueues the platform's url in the DownloadManager.
        assertEquals(base + "/wx.apk", lastDownload(activity));

        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        // Once the package mapped to WX is installed, the same tap goes on to fetch the article
        // info.
        shadowOf(activity.getPackageManager()).installPackage(weChat);
        shareButton().performClick();
        await(() -> requests.contains("/detail?mod=app&id=1"));
    }

    @Test
    public void articleShareSendsPageToWeChatFriendsAndMoments() throws Exception {
        // The /detail answer supplies furl as the share URL and qurl as the timeline URL. It also
        // gives the title and description, the image, and the api URL requested after sharing.
        pages.put("/detail", ("{\"furl\":\"" + base + "/f\",\"title\":\"标题\",\"desc\":\"描述\",\"img\":\"" + base
                + "/img.png\",\"qurl\":\"" + base + "/q\",\"api\":\"" + base + "/api\"}").getBytes());
        pages.put("/img.png", png(300, 200));
        open(base + "/detail?mod=index&id=1");
        Intent intent = tapShareAndAwaitShareScreen();
        // mod=index in the page URL becomes mod=app in the info request.
        assertTrue(requests.contains("/detail?mod=app&id=1"));
        assertEquals(base + "/f", intent.getStringExtra("ShareUrl"));
        assertEquals(base + "/q", intent.getStringExtra("ShareUrlCircle"));
        // Article shares offer WX and Circle only.
        assertEquals("WX|Circle", intent.getStringExtra("platform"));
        assertEquals("shareImage", intent.getStringExtra("bitmap"));
        Bitmap saved = BitmapFactory.decodeFile(new File(activity.getExternalCacheDir(), "shareImage.png").getPath());
        // The served 300x200 image is stored at 150x100 as shareImage.png in the external cache
        // dir.
        assertEquals(150, saved.getWidth());
        assertEquals(100, saved.getHeight());

        // With the IWXAPI from onCreate, sendReq reports failure here, so the failure toast shows
        // and the screen stays open.
        ShareActivity screen = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        screen.findViewById(R.id.btn_share_wx).performClick();
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast());

        List<BaseReq> sent = new ArrayList<>();
        screen.wxApi = recordingWxApi(sent);
        screen.findViewById(R.id.btn_share_wx).performClick();
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals(base + "/f", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("标题", req.message.title);
        assertEquals("描述", req.message.description);
        // The cached image becomes the web page thumbnail.
        assertTrue(req.message.thumbData.length > 0);
        // A successful send finishes the screen and then requests the api URL.
        assertTrue(screen.isFinishing());
        await(() -> requests.contains("/api"));

        // A fresh screen is needed because the first one finished; Circle switches to the timeline
        // scene and uses qurl.
        shareScreen(intent, sent).findViewById(R.id.btn_share_circle).performClick();
        req = (SendMessageToWX.Req) sent.get(1);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals(base + "/q", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
    }

    @Test
    public void articleShareErrorsToast() throws InterruptedException {
        open(base + "/detail?mod=index&id=1");
        shareButton().performClick();
        await(() -> "获取信息失败".equals(ShadowToast.getTextOfLatestToast()));
        pages.put("/detail", "not json".getBytes());
        shareButton().performClick();
        await(() -> "获取信息出错".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void inviteSharesTitleToWeChatAndQQ() throws InterruptedException {
        // The invite text is fetched from /AppInvite/index as plain text and becomes the share
        // title.
        pages.put("/AppInvite/index", "快来加入".getBytes());
        open(base + "/Invite/index");
        Intent intent = tapShareAndAwaitShareScreen();
        assertEquals("快来加入", intent.getStringExtra("ShareTitle"));
        // With an empty URL, WX gets a text message and QQ gets the title alone.
        assertEquals("", intent.getStringExtra("ShareUrl"));
        assertEquals("WX|QQ", intent.getStringExtra("platform"));

        List<BaseReq> sent = new ArrayList<>();
        ShareActivity screen = shareScreen(intent, sent);
        // Circle is not in WX|QQ, so its button is gone.
        assertEquals(View.GONE, screen.findViewById(R.id.btn_share_circle).getVisibility());
        screen.findViewById(R.id.btn_share_wx).performClick();
        assertEquals("快来加入", ((WXTextObject) ((SendMessageToWX.Req) sent.get(0)).message.mediaObject).text);

        screen = shareScreen(intent, sent);
        screen.findViewById(R.id.btn_share_qq).performClick();
        Intent qq = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.tencent.mobileqq", qq.getPackage());
        assertEquals("快来加入", qq.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void imageFromPageIsSharedAsImage() throws Exception {
        pages.put("/img.png", png(300, 200));
        open(base + "/list");
        ((MainActivityFragment.JsShareBridge) shadowOf(web).getJavascriptInterface("local_obj")).shareImage(base + "/img.png");
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Image shares use ShareType 100 and store the image at its full 300 width.
        assertEquals(100, intent.getIntExtra("ShareType", 0));
        assertEquals("shareImage", intent.getStringExtra("bitmap"));
        assertEquals(300, BitmapFactory.decodeFile(new File(activity.getExternalCacheDir(), "shareImage.png").getPath()).getWidth());

        List<BaseReq> sent = new ArrayList<>();
        shareScreen(intent, sent).findViewById(R.id.btn_share_wx).performClick();
        SendMessageToWX.Req req = (SendMessageToWX.Req) sent.get(0);
        // With no URL but a cached image, WX gets an image object with a downscaled thumbnail.
        assertTrue(req.message.mediaObject instanceof WXImageObject);
        assertTrue(req.message.thumbData.length > 0);
    }
}
