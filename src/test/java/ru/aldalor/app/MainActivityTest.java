/*
 * Robolectric tests that start MainActivity from the manifest's launcher intent, then call the
 * callbacks of the clients it installed on its two WebViews directly, without loading any pages.
 * Each test then checks the activity's fields and the shadow state that Robolectric records. Every
 * test first sets c and a, through open() or in lifecycle() by hand, because the helpers read
 * both. go() imitates a main-frame link, loaded() checks the last loadUrl call, and answer() plays
 * the page's reply to the back-press script.
 */
package ru.aldalor.app;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ru.aldalor.app.MainActivity.MAP;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Two same-site https pages; only their difference matters, so that a change of guideUrl and
     * the URL reloaded by retry can be told apart.
     */
    static final String P="https://app-site.example/p/1.html",Q="https://app-site.example/p/2.html";
    /**
     * Kept so tests can drive lifecycle steps and see whether the activity was recreated.
     */
    ActivityController<MainActivity> c;
    MainActivity a;

    // The manifest's MAIN/LAUNCHER entry, as the launcher resolves it.
    Intent launch(){
        Application app=RuntimeEnvironment.getApplication();
        Intent i=app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(i);
        assertEquals(MainActivity.class.getName(),i.getComponent().getClassName());
        return i;
    }
    /**
     * setup() takes the activity through create, start and resume, so the first map load has
     * already happened when a test begins.
     */
    void open(){c=Robolectric.buildActivity(MainActivity.class,launch()).setup();a=c.get();}

    /**
     * These read the clients the activity registered, so a test can fire a page event by calling
     * the client method itself.
     */
    static WebViewClient pages(WebView w){return shadowOf(w).getWebViewClient();}
    static WebChromeClient chrome(WebView w){return shadowOf(w).getWebChromeClient();}
    /**
     * The main flag picks a main-frame or a subresource request; that choice alone decides whether
     * an error shows the overlay and whether a link is routed at all.
     */
    static WebResourceRequest req(String u,boolean main){return new WebResourceRequest(){
        public Uri getUrl(){return Uri.parse(u);}
        public boolean isForMainFrame(){return main;}
        public boolean isRedirect(){return false;}
        public boolean hasGesture(){return true;}
        public String getMethod(){return"GET";}
        public Map<String,String>getRequestHeaders(){return null;}
    };}
    /**
     * true means the activity took the navigation itself (external intent, switching views, or
     * dropping it); false lets the WebView load the URL.
     */
    static boolean go(WebView w,String u){return pages(w).shouldOverrideUrlLoading(w,req(u,true));}
    /**
     * Every load the activity issues must carry Cache-Control: no-cache, so each check covers that
     * header too.
     */
    static void loaded(WebView w,String u){
        assertEquals(u,shadowOf(w).getLastLoadedUrl());
        assertEquals("no-cache",shadowOf(w).getLastAdditionalHttpHeaders().get("Cache-Control"));
    }
    int overlay(){return a.error.getVisibility();}
    /**
     * On back, the activity first evaluates CLOSE in the page and waits for its result. The test
     * checks that script, then feeds the reply: "true" keeps the current state and "false" lets
     * the back press continue.
     */
    void answer(WebView w,String r){
        assertEquals(MainActivity.CLOSE,shadowOf(w).getLastEvaluatedJavascript());
        shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue(r);
    }

    @Test public void startLoadsMap(){
        open();
        loaded(a.map,MAP);
        // Child order sets the drawing order, so the error overlay and the progress bar lie above
        // both WebViews.
        assertSame(a.map,a.root.getChildAt(0));
        assertSame(a.guide,a.root.getChildAt(1));
        assertSame(a.error,a.root.getChildAt(2));
        assertSame(a.bar,a.root.getChildAt(3));
        assertEquals(GONE,a.guide.getVisibility());
        assertEquals(GONE,overlay());
        for(WebView w:new WebView[]{a.map,a.guide}){
            assertTrue(w.getSettings().getJavaScriptEnabled());
            assertTrue(w.getSettings().getDomStorageEnabled());
            assertFalse(w.getSettings().getAllowFileAccess());
            assertFalse(w.getSettings().getAllowContentAccess());
            assertTrue(w.getSettings().getUserAgentString().endsWith(" AldaLorApp/1"));
        }
    }

    /**
     * Routing from the map view: only main-frame requests are judged.
     */
    @Test public void mapRoutesLinks(){
        open();
        // Same page with a query string stays in the map WebView.
        assertFalse(go(a.map,MAP+"?x=1"));
        assertFalse(pages(a.map).shouldOverrideUrlLoading(a.map,req("https://other.example/f",false)));
        assertTrue(go(a.map,"mailto:x@app-site.example"));
        assertFalse(a.inGuide());
        assertNull(shadowOf(a).getNextStartedActivity());
        // Plain http to the app's own host is not same-site.
        assertTrue(go(a.map,"http://app-site.example/p"));
        Intent i=shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW,i.getAction());
        assertTrue(i.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("http://app-site.example/p",i.getDataString());
        assertFalse(a.inGuide());
        // The www host over https counts as same-site and opens in the guide. The guide starts
        // fully transparent until a real page commits.
        assertTrue(go(a.map,"https://www.app-site.example/p"));
        assertTrue(a.inGuide());
        assertEquals(0f,a.guide.getAlpha(),0);
        loaded(a.guide,"https://www.app-site.example/p");
    }

    /**
     * about:blank events from the guide are ignored: guideUrl keeps Q, alpha stays 0 and history
     * is not cleared.
     */
    @Test public void guide(){
        open();
        WebViewClient g=pages(a.guide);
        go(a.map,P);
        g.onPageStarted(a.guide,Q,null);
        g.onPageStarted(a.guide,"about:blank",null);
        assertEquals(Q,a.guideUrl);
        g.onPageCommitVisible(a.guide,"about:blank");
        assertEquals(0f,a.guide.getAlpha(),0);
        g.onPageCommitVisible(a.guide,Q);
        assertEquals(1f,a.guide.getAlpha(),0);
        g.onPageFinished(a.guide,"about:blank");
        assertFalse(shadowOf(a.guide).wasClearHistoryCalled());
        g.onPageFinished(a.guide,Q);
        assertTrue(shadowOf(a.guide).wasClearHistoryCalled());
        // Same-site link inside the guide stays in the guide.
        assertFalse(go(a.guide,P));
        assertTrue(a.inGuide());
        // A link back to the map URL leaves the guide. It blanks the guide, hides the bar, and
        // runs SYNC then UPDATE in the map.
        assertTrue(go(a.guide,MAP+"?from=guide"));
        assertFalse(a.inGuide());
        assertEquals("about:blank",shadowOf(a.guide).getLastLoadedUrl());
        assertEquals(GONE,a.bar.getVisibility());
        assertEquals(MainActivity.SYNC+MainActivity.UPDATE,shadowOf(a.map).getLastEvaluatedJavascript());
    }

    /**
     * Index 2 of the overlay is the retry button.
     */
    @Test public void errorsAndRetry(){
        open();
        View retry=a.error.getChildAt(2);
        // A failing subresource is ignored; only a main-frame failure shows the overlay.
        pages(a.map).onReceivedError(a.map,req(MAP+"x.png",false),null);
        assertEquals(GONE,overlay());
        pages(a.map).onReceivedError(a.map,req(MAP,true),null);
        assertEquals(VISIBLE,overlay());
        go(a.map,P);
        // The overlay follows the visible view. Switching to the guide hides the map's error, and
        // returning to the map at 149 shows it again.
        assertEquals(GONE,overlay());
        pages(a.guide).onPageStarted(a.guide,Q,null);
        pages(a.guide).onReceivedError(a.guide,req(Q,true),null);
        assertEquals(VISIBLE,overlay());
        // Loading about:blank first proves that retry issues a fresh loadUrl of the guide's last
        // real URL, Q.
        a.guide.loadUrl("about:blank");
        retry.performClick();
        loaded(a.guide,Q);
        assertEquals(GONE,overlay());
        go(a.guide,MAP);
        assertEquals(VISIBLE,overlay());
        a.map.loadUrl("about:blank");
        retry.performClick();
        loaded(a.map,MAP);
        assertEquals(GONE,overlay());
    }

    /**
     * n counts cancel() calls; all four errors are cancelled, whether or not they show the
     * overlay.
     */
    @Test public void sslErrors(){
        open();
        int[] n={0};
        SslErrorHandler h=new SslErrorHandler(){@Override public void cancel(){n[0]++;}};
        // A certificate error on a subresource URL is cancelled without showing the overlay.
        pages(a.map).onReceivedSslError(a.map,h,ssl("https://app-site.example/tile.png"));
        assertEquals(GONE,overlay());
        pages(a.map).onReceivedSslError(a.map,h,ssl(MAP));
        assertEquals(VISIBLE,overlay());
        go(a.map,P);
        // An SSL error reported for the http page the guide started leaves the overlay hidden; the
        // one for Q at 170 shows it.
        pages(a.guide).onPageStarted(a.guide,"http://app-site.example/p",null);
        pages(a.guide).onReceivedSslError(a.guide,h,ssl("http://app-site.example/p"));
        assertEquals(GONE,overlay());
        pages(a.guide).onPageStarted(a.guide,Q,null);
        pages(a.guide).onReceivedSslError(a.guide,h,ssl(Q));
        assertEquals(VISIBLE,overlay());
        assertEquals(4,n[0]);
    }
    /**
     * Untrusted error with no certificate; only its URL matters to the activity.
     */
    static SslError ssl(String u){return new SslError(SslError.SSL_UNTRUSTED,(SslCertificate)null,u);}

    /**
     * Back-press priority: a fullscreen video closes first. A guide that has not finished loading,
     * or that has failed, closes at once. Otherwise the page is asked through CLOSE, then guide
     * history is used, then the guide closes, and last the map is asked.
     */
    @Test public void back(){
        open();
        boolean[] d={false};
        chrome(a.map).onShowCustomView(new View(a),()->d[0]=true);
        a.onBackPressed();
        assertTrue(d[0]);
        assertNull(a.video);
        go(a.map,P);
        a.onBackPressed();
        assertFalse(a.inGuide());
        go(a.map,P);
        pages(a.guide).onPageFinished(a.guide,P);
        pages(a.guide).onReceivedError(a.guide,req(P,true),null);
        a.onBackPressed();
        assertFalse(a.inGuide());
        go(a.map,P);
        pages(a.guide).onPageFinished(a.guide,P);
        a.onBackPressed();
        answer(a.guide,"true");
        shadowOf(a.guide).setCanGoBack(true);
        a.onBackPressed();
        answer(a.guide,"false");
        // Reply "false" with history available goes back exactly once and stays in the guide.
        assertEquals(1,shadowOf(a.guide).getGoBackInvocations());
        assertTrue(a.inGuide());
        shadowOf(a.guide).setCanGoBack(false);
        a.onBackPressed();
        answer(a.guide,"false");
        assertFalse(a.inGuide());
        a.onBackPressed();
        answer(a.map,"true");
        assertFalse(a.isFinishing());
        a.onBackPressed();
        answer(a.map,"false");
        assertTrue(a.isFinishing());
        shadowOf(a).resetIsFinishing();
        pages(a.map).onReceivedError(a.map,req(MAP,true),null);
        // Sets the last evaluated script to "" as a marker. After a main-frame map error, back
        // finishes without asking the page, so the marker stays.
        a.map.evaluateJavascript("",null);
        a.onBackPressed();
        assertEquals("",shadowOf(a.map).getLastEvaluatedJavascript());
        assertTrue(a.isFinishing());
    }

    /**
     * The bar reflects only the visible view. The map's 100 while the guide shows changes nothing,
     * and the guide's 100 hides the bar.
     */
    @Test public void progress(){
        open();
        chrome(a.map).onProgressChanged(a.map,40);
        assertEquals(40,a.bar.getProgress());
        assertEquals(VISIBLE,a.bar.getVisibility());
        go(a.map,P);
        chrome(a.map).onProgressChanged(a.map,100);
        assertEquals(40,a.bar.getProgress());
        assertEquals(VISIBLE,a.bar.getVisibility());
        chrome(a.guide).onProgressChanged(a.guide,100);
        assertEquals(GONE,a.bar.getVisibility());
    }

    /**
     * d[0] and d[1] record which custom-view callback was invoked.
     */
    @Test public void video(){
        open();
        boolean[] d={false,false};
        View v=new View(a),decor=a.getWindow().getDecorView();
        a.root.setPadding(1,1,1,1);
        // The video is added on top with a black background. Root padding is dropped and immersive
        // flags are set on the decor view.
        chrome(a.map).onShowCustomView(v,()->d[0]=true);
        assertSame(v,a.root.getChildAt(a.root.getChildCount()-1));
        assertEquals(Color.BLACK,((ColorDrawable)v.getBackground()).getColor());
        assertEquals(0,a.root.getPaddingTop());
        assertEquals(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION,decor.getSystemUiVisibility());
        // A second fullscreen request while one is showing is refused at once through its own
        // callback, and the first video is kept.
        chrome(a.guide).onShowCustomView(new View(a),()->d[1]=true);
        assertTrue(d[1]);
        assertFalse(d[0]);
        assertSame(v,a.video);
        // Hiding removes the view, invokes the first callback and clears the system UI flags.
        chrome(a.map).onHideCustomView();
        assertNull(v.getParent());
        assertTrue(d[0]);
        assertEquals(0,decor.getSystemUiVisibility());
    }

    @Test public void lifecycle(){
        // Built step by step so that resume can be observed on its own; resume runs UPDATE in the
        // map.
        c=Robolectric.buildActivity(MainActivity.class,launch()).create().start();
        a=c.get();
        c.resume();
        assertTrue(shadowOf(a.map).wasOnResumeCalled());
        assertTrue(shadowOf(a.guide).wasOnResumeCalled());
        assertEquals(MainActivity.UPDATE,shadowOf(a.map).getLastEvaluatedJavascript());
        c.pause();
        assertTrue(shadowOf(a.map).wasOnPauseCalled());
        assertTrue(shadowOf(a.guide).wasOnPauseCalled());
        c.stop().destroy();
        // Destroy detaches every child from the root and destroys both WebViews.
        assertEquals(0,a.root.getChildCount());
        assertTrue(shadowOf(a.map).wasDestroyCalled());
        assertTrue(shadowOf(a.guide).wasDestroyCalled());
    }

    @Test public void rendererCrash(){
        open();
        WebViewClient p=pages(a.map);
        // Returning true claims the crash; the activity is recreated once the main looper runs.
        assertTrue(p.onRenderProcessGone(a.map,null));
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity b=c.get();
        assertNotSame(a,b);
        // The old WebView reporting again does not trigger a second recreation; the controller
        // still holds b.
        assertTrue(p.onRenderProcessGone(a.map,null));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(b,c.get());
    }

    /**
     * Padding takes the largest inset per side across system bars, cutout and keyboard: left
     * max(1,5)=5, top 2, right 3, bottom max(4,9)=9.
     */
    @Test public void edgeToEdge(){
        open();
        WindowInsets in=new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(),Insets.of(1,2,3,4))
            .setInsets(WindowInsets.Type.displayCutout(),Insets.of(5,0,0,0))
            .setInsets(WindowInsets.Type.ime(),Insets.of(0,0,0,9)).build();
        assertTrue(a.root.dispatchApplyWindowInsets(in).isConsumed());
        assertEquals(5,a.root.getPaddingLeft());
        assertEquals(2,a.root.getPaddingTop());
        assertEquals(3,a.root.getPaddingRight());
        assertEquals(9,a.root.getPaddingBottom());
        // While a video is shown, insets give zero padding so the video fills the screen.
        chrome(a.map).onShowCustomView(new View(a),()->{});
        a.root.dispatchApplyWindowInsets(in);
        assertEquals(0,a.root.getPaddingLeft());
        assertEquals(0,a.root.getPaddingBottom());
    }
}
