package com.pelnenia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The start: MainActivity's bridge with the five plugins, TV settings and a lost renderer. */
public class StartTest extends PageTest {
    @Test
    public void startAnswersEveryPlugin() throws Exception {
        launch();
        assertEquals("robolectric", resolved("PelneniaDevice", "getInfo", "{}").getString("model"));
        assertFalse(resolved("PelneniaLibrary", "status", "{}").getBoolean("granted"));
        resolved("PelneniaMedia", "stop", "{}");
        resolved("PelneniaVlc", "setAspect", "{}");
        assertEquals("url is required", rejected("PelneniaNetwork", "browse", "{}"));
    }

    @Test
    public void tvAndPhoneSettings() {
        WebSettings phone = ((MainActivity) launch()).getBridge().getWebView().getSettings();
        assertFalse(phone.getUseWideViewPort());
        close();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        WebSettings tv = ((MainActivity) launch()).getBridge().getWebView().getSettings();
        assertTrue(tv.getUseWideViewPort());
        assertTrue(tv.getLoadWithOverviewMode());
        assertEquals(100, tv.getTextZoom());
    }

    @Test
    public void lostRendererRaisesTheGuardAndRecreates() throws Exception {
        Activity first = launch();
        RuntimeEnvironment.getApplication().getSharedPreferences("pelnenia.vlc", Context.MODE_PRIVATE)
                .edit().putBoolean("pending", true).commit();
        WebView webView = ((MainActivity) first).getBridge().getWebView();
        assertTrue(shadowOf(webView).getWebViewClient().onRenderProcessGone(webView, null));
        idle(300);
        activity = start.main.get();
        assertNotSame(first, activity);
        assertTrue(PelneniaVlcPlugin.diagnostics().contains("safeLevel=1"));
        assertEquals("robolectric", resolved("PelneniaDevice", "getInfo", "{}").getString("model"));
    }
}
