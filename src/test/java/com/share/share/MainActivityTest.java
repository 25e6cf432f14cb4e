/*
 * Covers MainActivity's start with the home page: the headers and user agent sent, the JavaScript
 * bridge, link overriding, the title and up arrow, a deep link that opens its URL after the home
 * page, and the back key stepping back in WebView history.
 */
package com.share.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

public class MainActivityTest extends AppTest {

    @Test
    public void startLoadsHomePageAndShowsTitleAndUpArrow() {
        MainActivity activity = start();
        WebView web = webView(activity);
        ShadowWebView shadow = shadowOf(web);
        // The test never sets homeurl, so it is read back from preferences and only required to be
        // an http URL.
        String home = SpUtils.getString(activity, "homeurl", "");
        assertTrue(home.startsWith("http://"));
        assertEquals(home, shadow.getLastLoadedUrl());
        // On a plain launch both open headers are sent, empty.
        assertEquals("", shadow.getLastAdditionalHttpHeaders().get("open-channel"));
        assertEquals("", shadow.getLastAdditionalHttpHeaders().get("open-data"));
        // The user agent ends with an app tag, deviceId/ plus the ANDROID_ID, and version/ plus
        // the version name.
        assertTrue(web.getSettings().getUserAgentString().endsWith(
                " demoapp_android 1.5 deviceId/" + AppInfoUtils.getDeviceId(activity) + " version/1.31"));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertNotNull(shadow.getJavascriptInterface("local_obj"));
        String register = base + "/register/reg?from=home";
        // Both overloads of shouldOverrideUrlLoading take the register link and load it
        // themselves, with the same empty headers.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, request(register)));
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, register));
        assertEquals(register, shadow.getLastLoadedUrl());
        assertEquals("", shadow.getLastAdditionalHttpHeaders().get("open-channel"));

        shadow.getWebChromeClient().onReceivedTitle(web, "首页");
        assertEquals("首页", activity.getSupportActionBar().getTitle());

        // setCanGoBack comes first because the up arrow shows the canGoBack value reported when
        // the page starts.
        shadow.setCanGoBack(true);
        shadow.getWebViewClient().onPageStarted(web, base + "/next", null);
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Up goes back through the WebView that onPageStateChanged last reported.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(1, shadow.getGoBackInvocations());
    }

    @Test
    public void deepLinkLoadsOpenUrlAfterHomePage() {
        String page = base + "/detail?id=1";
        // openUrl is encoded so the page's own query survives inside the deep link.
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.parse("share://open?openUrl=" + Uri.encode(page))));
        ShadowWebView shadow = shadowOf(webView(activity));
        assertEquals(SpUtils.getString(activity, "homeurl", ""), shadow.getLastLoadedUrl());
        // The home page loads first; advancing the looper by 400 ms runs the delayed load of the
        // deep-link page.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        assertEquals(page, shadow.getLastLoadedUrl());
    }

    @Test
    public void backKeyGoesBackInPageHistory() {
        WebView web = webView(start());
        // The key listener is read by reflection from View's internal listener info, since View
        // offers no getter for it.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // With no history the back key is not consumed, leaving it to the activity.
        assertFalse(keys.onKey(web, KeyEvent.KEYCODE_BACK, back));
        shadowOf(web).setCanGoBack(true);
        assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
    }
}
