/*
 * Shows share buttons for the platforms named in the launching intent, then sends the intent's
 * title, URL, description and optional cached image. QQ is reached through an ACTION_SEND text
 * intent; the other buttons go through IWXAPI to a chat or the timeline. onCreate registers the
 * app id and picks the visible buttons, while onClick reads every share value from the intent
 * extras at click time. After a successful send it fires a request to the optional AnalyzeUrl and
 * finishes; a failed send shows a toast and leaves the screen open.
 */
package com.share.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.hdl.myhttputils.HttpCallback;
import com.hdl.myhttputils.MyHttpUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Arrays;
import java.util.List;

/**
 * 分享界面：按platform显示微信好友、朋友圈、QQ
 */
public class ShareActivity extends Activity implements View.OnClickListener {
    /**
     * Package-visible and read at click time, so replacing it after onCreate changes where
     * requests go.
     */
    IWXAPI wxApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        String wxAppId = getString(R.string.wexin_app_id);
        wxApi = WXAPIFactory.createWXAPI(this, wxAppId, true);
        wxApi.registerApp(wxAppId);

        // The platform extra is a |-separated list such as "WX|Circle"; the pipe is escaped
        // because split takes a regular expression.
        List<String> platforms = Arrays.asList(getIntent().getStringExtra("platform").split("\\|"));
        showButton(R.id.btn_share_wx, platforms.contains("WX"));
        showButton(R.id.btn_share_circle, platforms.contains("Circle"));
        showButton(R.id.btn_share_qq, platforms.contains("QQ"));
    }

    private void showButton(int id, boolean show) {
        View button = findViewById(id);
        button.setVisibility(show ? View.VISIBLE : View.GONE);
        // Hidden buttons get the listener too; onClick tells the buttons apart by view id.
        button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent = getIntent();
        String url = intent.getStringExtra("ShareUrl");
        String title = intent.getStringExtra("ShareTitle");
        boolean sent;
        if (v.getId() == R.id.btn_share_qq) {
            // Without a URL the text is the title alone; otherwise it is the title, a space, then
            // the URL.
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .setPackage(SharePlatforms.packageNames.get("QQ"))
                    .putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(url) ? title : title + " " + url);
            sent = true;
            // Success here only means some activity in that package took the intent;
            // ActivityNotFoundException counts as a failed share.
            try {
                startActivity(send);
            } catch (ActivityNotFoundException e) {
                sent = false;
            }
        } else {
            boolean circle = v.getId() == R.id.btn_share_circle;
            String urlCircle = intent.getStringExtra("ShareUrlCircle");
            // The timeline button prefers ShareUrlCircle and falls back to ShareUrl when it is
            // empty.
            if (circle && !TextUtils.isEmpty(urlCircle)) {
                url = urlCircle;
            }
            Bitmap image = null;
            // The image is read only when the bitmap extra is "shareImage". It comes from
            // shareImage.png in the external cache dir, and a missing or unreadable file leaves it
            // null.
            if ("shareImage".equals(intent.getStringExtra("bitmap"))) {
                image = BitmapFactory.decodeFile(getExternalCacheDir().getPath() + "/shareImage.png");
            }
            WXMediaMessage message = new WXMediaMessage();
            // Message kinds by priority: a web page when a URL exists, with the image as
            // thumbnail; otherwise a full image with a downscaled copy as thumbnail; otherwise
            // plain text of the title.
            if (!TextUtils.isEmpty(url)) {
                WXWebpageObject webpage = new WXWebpageObject();
                webpage.webpageUrl = url;
                message.mediaObject = webpage;
                message.title = title;
                message.description = intent.getStringExtra("ShareContent");
                if (image != null) {
                    message.setThumbImage(image);
                }
            } else if (image != null) {
                message.mediaObject = new WXImageObject(image);
                // A separate downscaled bitmap is used so the image object keeps the full picture.
                message.setThumbImage(BitmapUtils.toShareBitmap(image));
            } else {
                WXTextObject text = new WXTextObject();
                text.text = title;
                message.mediaObject = text;
                message.description = title;
            }
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The transaction id is the current time in milliseconds as a string.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = message;
            // Only the Circle button selects the timeline scene; the WX button selects the session
            // scene.
            req.scene = circle ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            // sendReq's boolean is the only success signal for these platforms.
            sent = wxApi.sendReq(req);
        }
        if (!sent) {
            Toast.makeText(this, "分享失败", Toast.LENGTH_LONG).show();
            return;
        }
        // Reached only after a successful send. Both callbacks are empty, so the request's outcome
        // changes nothing and finish does not wait for it.
        String analyzeUrl = intent.getStringExtra("AnalyzeUrl");
        if (!TextUtils.isEmpty(analyzeUrl)) {
            new MyHttpUtils().url(analyzeUrl).execute(new HttpCallback() {
                @Override
                public void onSucceed(Object str) {
                }

                @Override
                public void onFailed(Throwable throwable) {
                }
            });
        }
        finish();
    }
}
