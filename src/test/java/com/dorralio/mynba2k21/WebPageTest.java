/*
 * Starts CDWebViewActivity with a param_url extra and builds it from the captured intent. It then
 * checks that the WebView loads that address with JavaScript on, and that its WebViewClient takes
 * over a link by loading it in the same view.
 */
package com.dorralio.mynba2k21;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Job 7: the in-game web page. */
@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
  @Test
  public void loadsThePageAndKeepsLinksInside() {
    StaticLibLoader game = Game.start();
    game.startActivity(new Intent(game, CDWebViewActivity.class).putExtra("param_url", "https://x.test/news"));
    WebView web = Robolectric.buildActivity(CDWebViewActivity.class, shadowOf(game).getNextStartedActivity())
        .setup().get().findViewById(R.id.webview);
    ShadowWebView page = shadowOf(web);
    assertEquals("https://x.test/news", page.getLastLoadedUrl());
    assertTrue(web.getSettings().getJavaScriptEnabled());
    // Only getUrl matters to the check, and the other members just satisfy the interface. A true
    // return means the client handles the link itself rather than leaving it to the WebView.
    assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(web, new android.webkit.WebResourceRequest() {
      public Uri getUrl() { return Uri.parse("https://x.test/a"); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public java.util.Map<String, String> getRequestHeaders() { return null; }
    }));
    // The link now counts as the last load, so the client loaded it in this view.
    assertEquals("https://x.test/a", page.getLastLoadedUrl());
  }
}
