/*
 * Hosts a web app in two stacked WebViews: a map page that stays loaded underneath, and one reused
 * guide view that opens on top for any same-site page the map links to. Every main-frame
 * navigation goes through Pages, which keeps same-site https pages in the app, sends other
 * http/https links to a browser, and switches between map and guide. Load failures set a flag per
 * view, and refresh() turns the flag of the visible view into one shared error overlay whose retry
 * reloads that view. When the guide closes, the map re-reads found points from localStorage so
 * progress made on guide pages shows up.
 */
package ru.aldalor.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class MainActivity extends Activity {
    // Loaded with FRESH at start and on retry; onReceivedSslError also compares certificate-error
    // URLs against this exact string for the map view.
    static final String MAP = "https://app-site.example/map.html";
    static final String HOST = "app-site.example";//应用内只打开这个域名的链接，其它外链交给系统浏览器
    static final String SYNC = "(function(){try{var s=JSON.parse(localStorage.getItem('found')||'[]');document.querySelectorAll('.p').forEach(function(p){p.classList.toggle('done',s.indexOf(p.dataset.slug)>=0)})}catch(e){}})()";//按 localStorage 键"found" 给对应的 .p 点位切换 done 类
    static final String UPDATE = ";window.freshMap&&freshMap()";//页面有 freshMap() 时调用它刷新地图
    // evaluateJavascript hands the boolean back as the string "true" or "false", which is what
    // onBackPressed tests.
    static final String CLOSE = "(function(){var d=document.getElementById('zoom');if(d&&d.open){d.close();return true}return false})()";//大图对话框打开时关闭它并返回 true

    //主容器：地图、线索页、错误页、进度条和（可选的）全屏视频
    FrameLayout root;
    WebView map;//主navigation
    WebView guide;//观察线索页面
    ProgressBar bar;
    LinearLayout error;//加载问题：整个窗口
    View video;//视频全屏容器：视频开始时存在视图，退出时收起视屏并清空
    WebChromeClient.CustomViewCallback videoDone;//退出全屏时通知 WebView 的回调

    static final int FILL=FrameLayout.LayoutParams.MATCH_PARENT;//宽度或高度：填满屏幕
    static final int WRAP=FrameLayout.LayoutParams.WRAP_CONTENT;//宽度或高度：包裹内容
    static final java.util.Map<String,String>FRESH=java.util.Collections.singletonMap("Cache-Control","no-cache");//需要主动跳过（webview保留的）缓存加载的请求时出现的flag

    //线索页状态
    String guideUrl="";
    boolean guideFailed;//观察线索的网页加载失败的情况
    boolean mapFailed;//主导航加载网页失败的情况
    boolean clearGuide;//新打开线索页后待清空其历史；加载完成前按返回直接回到地图
    // recreate() builds a new activity instance whose field starts false, so this only blocks a
    // second recreate() within the same instance.
    boolean restarting;//渲染进程崩溃后只重建一次

    @Override protected void onCreate(Bundle b){
        super.onCreate(b);
        root=new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(21,11,46));
        map=web();
        guide=web();
        guide.setVisibility(View.GONE);
        error=errorScreen();
        bar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal);
        // Children draw in the order added, so the guide covers the map, the error overlay covers
        // both, and the progress bar stays on top.
        root.addView(map,new FrameLayout.LayoutParams(FILL,FILL));
        root.addView(guide,new FrameLayout.LayoutParams(FILL,FILL));
        root.addView(error,new FrameLayout.LayoutParams(FILL,FILL));
        root.addView(bar,new FrameLayout.LayoutParams(FILL,dp(3),Gravity.TOP));

        // From SDK 35 the window is drawn edge to edge, so padding by system bars, cutout and
        // keyboard keeps page content clear of them. During fullscreen video the padding is zero
        // so the video fills the screen. Returning CONSUMED stops the insets from reaching the
        // WebViews again.
        if(Build.VERSION.SDK_INT>=35)root.setOnApplyWindowInsetsListener((v,ins)->{
            Insets i=ins.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()|WindowInsets.Type.ime());
            if(video==null)v.setPadding(i.left,i.top,i.right,i.bottom);
            else v.setPadding(0,0,0,0);
            return WindowInsets.CONSUMED;
        });
        setContentView(root);
        map.loadUrl(MAP,FRESH);
    }

    //建webview (with necessary settings)
    @SuppressLint("SetJavaScriptEnabled")
    WebView web(){
        WebView w=new WebView(this);
        w.setBackgroundColor(Color.rgb(21,11,46));
        
        WebSettings s=w.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);//打开网站localStorage
        s.setMediaPlaybackRequiresUserGesture(false);//视频自动播放：不需要任何手势
        s.setAllowFileAccess(false);//没有本地文件参与内容交互
        s.setAllowContentAccess(false);//进一步反对任何手机内容的读取
        s.setUserAgentString(s.getUserAgentString()+" AldaLorApp/1");//在 UA 末尾标明是应用内打开
        
        // Each WebView gets its own Pages and Chrome, but both share the activity's fields and
        // tell the views apart by comparing against map and guide.
        w.setWebViewClient(new Pages());
        w.setWebChromeClient(new Chrome());
        return w;
    }

    static boolean ours(Uri u){//是我们的主要域名吗

        String h=u.getHost();
        return"https".equals(u.getScheme())&&h!=null&&(h.equals(HOST)||h.equals("www."+HOST));
    }
    // Only the path is checked, so a map URL with a query or fragment still counts as the map.
    static boolean isMap(Uri u){return ours(u)&&"/map.html".equals(u.getPath());}//是否是地图页
    
    //启动观察线索页面，在其中我们可以直接浏览线索
    void openGuide(String u){
        // Set before loading so that the first finished page clears the history left by earlier
        // guide pages and about:blank, and so that Back before that point returns straight to the
        // map.
        clearGuide=true;
        guideFailed=false;
        guideUrl=u;
        // The guide is shown while still holding about:blank; staying transparent keeps the map
        // visible until onPageCommitVisible sets alpha back to 1.
        guide.setAlpha(0f);//页面可见之前保持透明
        guide.setVisibility(View.VISIBLE);//开始渲染页面
        guide.loadUrl(u,FRESH);
        refresh();
    }
    //回退到主交接面，关闭观察线索页面
    void showMap(){
        guide.stopLoading();
        // All Pages callbacks skip about:blank, so this load leaves guideUrl, alpha and history
        // handling alone.
        guide.loadUrl("about:blank");//清空页面，复用同一个 WebView
        guide.setVisibility(View.GONE);
        guideFailed=false;
        clearGuide=false;
        bar.setVisibility(View.GONE);
        // UPDATE starts with ';', so it can be appended directly after SYNC as one script.
        map.evaluateJavascript(SYNC+UPDATE,null);
        refresh();
    }

    boolean inGuide(){return guide.getVisibility()==View.VISIBLE;}//地图在线索页下方
    // Example: the map failed, then a guide opened and loaded fine, so the overlay is hidden.
    // showMap() calls this again and the map's error shows.
    void refresh(){error.setVisibility((inGuide()?guideFailed:mapFailed)?View.VISIBLE:View.GONE);}

    void outside(Uri u){//交给外部浏览器处理
        String s=u.getScheme();
        // Any other scheme is dropped silently.
        if(!"https".equals(s)&&!"http".equals(s))return;//只把 http/https 交给浏览器
        // If no app can open the link, the exception is swallowed and the tap does nothing.
        try{startActivity(new Intent(Intent.ACTION_VIEW,u).addCategory(Intent.CATEGORY_BROWSABLE));}
        catch(ActivityNotFoundException e){}
    }
    void fail(WebView w){//记录哪个 WebView 加载失败，并按当前页面显示错误页
        if(w==map)mapFailed=true;else guideFailed=true;
        refresh();
    }
    // false hides the status and navigation bars in sticky immersive mode; true clears all flags.
    void bars(boolean on){getWindow().getDecorView().setSystemUiVisibility(
        on?0:View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);}

    @Override @SuppressWarnings("deprecation") public void onBackPressed(){
        // A new Chrome works here because onHideCustomView only uses the activity's fields.
        if(video!=null){new Chrome().onHideCustomView();return;}

        boolean inGuide=inGuide();

        //线索页出错或尚未加载完时直接回到地图
        if(inGuide&&(guideFailed||clearGuide)){showMap();return;}
        // With a failed map there is no page to script, so the default Back leaves the activity.
        if(!inGuide&&mapFailed){super.onBackPressed();return;}

        //先尝试关闭大图，没有大图时再返回
        (inGuide?guide:map).evaluateJavascript(CLOSE,r->{
            if("true".equals(r)||isFinishing()||isDestroyed())return;
            if(!inGuide){finish();return;}
            // The guide's history only covers pages since its first finished load, so goBack never
            // reaches an earlier guide. An empty history closes the guide.
            if(inGuide())if(guide.canGoBack())guide.goBack();else showMap();
        });
    }

    @Override protected void onPause(){
        super.onPause();
        map.onPause();
        guide.onPause();
    }
    @Override protected void onResume(){
        super.onResume();
        map.onResume();
        guide.onResume();
        // Only the refresh hook runs here; found points are re-read only when the guide closes.
        map.evaluateJavascript(UPDATE,null);
    }

    @Override protected void onDestroy(){
        root.removeAllViews();//先把 WebView 从容器移除再销毁
        map.destroy();
        guide.destroy();
        super.onDestroy();
    }

    class Pages extends WebViewClient{//处理导航请求

        @Override public boolean shouldOverrideUrlLoading(WebView v,WebResourceRequest req){
            // Subframe navigations always load as requested.
            if(!req.isForMainFrame())return false;
            Uri u=req.getUrl();
            
            if(!ours(u)){outside(u);return true;}//外部链接交给浏览器
            // The map itself never leaves map.html; any other same-site page it links to opens in
            // the guide.
            if(v==map){if(isMap(u))return false;openGuide(u.toString());return true;}//地图里点开的其它页面在线索页打开
            if(isMap(u)){showMap();return true;}//线索页跳回地图时关闭线索页
            return false;
        }
        @Override public void onPageStarted(WebView v,String u,Bitmap i){
            // Follows redirects and in-guide navigation, so retry and the certificate check use
            // the guide's current page.
            if(v==guide&&!"about:blank".equals(u))guideUrl=u;
        }
        //观察线索网页可见时显示出来
        @Override public void onPageCommitVisible(WebView v,String u){
            if(v==guide&&!"about:blank".equals(u))guide.setAlpha(1f);
        }
	//清空观察线索导航栈
        @Override public void onPageFinished(WebView v,String u){
            if(v==guide&&clearGuide&&!"about:blank".equals(u)){clearGuide=false;guide.clearHistory();}
        }
        @Override public void onReceivedError(WebView v,WebResourceRequest q,WebResourceError e){
            if(q.isForMainFrame())fail(v);//只处理主框架的错误
        }
        /**
         * Every certificate error cancels the load. The error screen appears only when the failing
         * URL is same-site and equals the view's own page; subresource failures just stay
         * unloaded.
         */
        @Override public void onReceivedSslError(WebView v,SslErrorHandler h,SslError e){//证书错误：拒绝加载
            h.cancel();

            // 判断错误是否针对当前页面本身，是则显示错误页
            Uri eu=Uri.parse(e.getUrl());
            String cu=(v==map)?MAP:guideUrl;
            if(ours(eu)&&cu.equals(e.getUrl()))fail(v);
        }
        @Override public boolean onRenderProcessGone(WebView v,RenderProcessGoneDetail d){//渲染进程崩溃：重建 activity
            // Returning true keeps the app from being killed; the views stay dead until the
            // activity is rebuilt.
            if(!restarting){restarting=true;recreate();}
            return true;//已处理，不让应用崩溃
        }
    }
    class Chrome extends WebChromeClient{//进度条和全屏视频
        @Override public void onProgressChanged(WebView view,int p){
            
            // Parsed as (view==guide)!=inGuide(). Example: map progress while the guide is visible
            // gives false!=true, so it is ignored and only the visible view moves the bar.
            if(view==guide!=inGuide())return;
            bar.setProgress(p);
            bar.setVisibility(p>=100?View.GONE:View.VISIBLE);
        }
        @Override public void onShowCustomView(View view,CustomViewCallback cb){
            
            // A second fullscreen request while one is active is refused at once.
            if(video!=null){cb.onCustomViewHidden();return;}
            video=view;
            videoDone=cb;
            view.setBackgroundColor(Color.BLACK);
            root.setPadding(0,0,0,0);
            root.addView(view,new FrameLayout.LayoutParams(FILL,FILL));
            bars(false);
        }
        @Override public void onHideCustomView(){
            if(video==null)return;
            root.removeView(video);
            video=null;
            videoDone.onCustomViewHidden();
            bars(true);
            // Runs the insets listener again so the padding cleared for the video is restored;
            // this happens only on SDK 35 and above, where the listener is set.
            root.requestApplyInsets();
        }
    }

    //加载失败时显示的错误页
    LinearLayout errorScreen(){
        LinearLayout l=new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setGravity(Gravity.CENTER);
        l.setPadding(dp(32),dp(32),dp(32),dp(32));
        l.setBackgroundColor(Color.rgb(21,11,46));
        l.setClickable(true);//拦截点击，不传到下面的 WebView
        l.setVisibility(View.GONE);

        TextView title=text("Не получилось открыть",24);
        TextView body=text("Проверь интернет и попробуй ещё раз.",16);
        Button retry=new Button(this);
        retry.setText("Повторить");
        retry.setAllCaps(false);
        retry.setTextColor(Color.WHITE);
        retry.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
        GradientDrawable gd=new GradientDrawable();
        gd.setColor(Color.rgb(214,32,110));
        gd.setCornerRadius(dp(10));
        retry.setBackground(gd);
        retry.setPadding(dp(28),dp(12),dp(28),dp(12));
        retry.setOnClickListener(v->{
            // Reloads whichever view is visible; the guide uses the last URL it started loading.
            if(inGuide()){guideFailed=false;guide.loadUrl(guideUrl,FRESH);}
            else{mapFailed=false;map.loadUrl(MAP,FRESH);}
            refresh();
        });

        l.addView(title,new LinearLayout.LayoutParams(WRAP,WRAP));
        LinearLayout.LayoutParams tlp=new LinearLayout.LayoutParams(WRAP,WRAP);
        tlp.setMargins(0,dp(10),0,dp(24));
        l.addView(body,tlp);
        l.addView(retry,new LinearLayout.LayoutParams(WRAP,WRAP));
        return l;
    }
    TextView text(String s,int sp){
        TextView t=new TextView(this);
        t.setText(s);
        t.setTextColor(Color.WHITE);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP,sp);
        t.setGravity(Gravity.CENTER);
        return t;
    }
    // Example: at density 2.75, dp(3) = round(8.25) = 8 pixels.
    int dp(int v){return Math.round(v*getResources().getDisplayMetrics().density);}//dp 转像素
}
