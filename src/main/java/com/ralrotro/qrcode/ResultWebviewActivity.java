/*
 * Displays a URL in an X5WebView. onCreate reads the "scanResult" string extra sent by
 * ResultActivity.openWebview, and setupWebView configures the view and loads that URL. Links
 * tapped in the page load in the same view through the WebViewClient, and the up arrow just
 * finishes the activity.
 */
package com.ralrotro.qrcode;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.dotools.webview.x5.X5WebView;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public class ResultWebviewActivity extends AppCompatActivity {

    X5WebView webView;
    String scanResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_webview);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = findViewById(R.id.x5webview);
        scanResult = getIntent().getStringExtra("scanResult"); // 获取Intent中的数据

        setupWebView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_resultwebview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==android.R.id.home){
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupWebView() {
        WebSettings websettings = webView.getSettings();

        // JavaScript and automatic window opening are turned on, while file access is turned off.
        websettings.setJavaScriptEnabled(true);

        websettings.setJavaScriptCanOpenWindowsAutomatically(true);
        websettings.setAllowFileAccess(false);
        websettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        websettings.setSupportZoom(true);
        websettings.setBuiltInZoomControls(true);
        websettings.setUseWideViewPort(true);
        websettings.setSupportMultipleWindows(true);
        websettings.setLoadWithOverviewMode(true);
        websettings.setAppCacheEnabled(true);

        //开启 dom storage API 功能
        websettings.setDomStorageEnabled(true);
        websettings.setGeolocationEnabled(true); //启用地理定位
        websettings.setAppCacheMaxSize(Long.MAX_VALUE); //设置应用缓存最大容量
        websettings.setPluginState(WebSettings.PluginState.ON_DEMAND);

        //不使用缓存：
        websettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        //load a web:
        if (scanResult != null) {
            webView.loadUrl(scanResult);
        }else{

            // A null extra leaves the view empty and only shows a toast.
            Toast.makeText(this,"加载失败",Toast.LENGTH_SHORT).show();
        }
        // The client is set after loadUrl is called, so it handles navigations from this point on.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url){
                //使用自己的WebView组件来响应Url加载事件，而不是使用默认的浏览器加载页面
                webView.loadUrl(url);
                // Returning true marks the navigation as handled, because the URL has already been
                // loaded in this view.
                return true;
            }
        });
    }
}
