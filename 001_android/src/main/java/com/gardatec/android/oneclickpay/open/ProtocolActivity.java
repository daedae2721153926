/*
 * Full-screen activity that shows a service agreement page in a WebView, with a progress dialog
 * while it loads. ProtocolWebViewClient, ProgressCancelListener and BackButtonClickListener are
 * each given this activity, and the hardware back key walks back through the WebView history
 * before falling back to the default handling.
 */
package com.gardatec.android.oneclickpay.open;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.gardatec.android.oneclickpay.open.util.CommonUtils;

/**
 * 查看功能服务协议 页面
 */
public class ProtocolActivity extends Activity {
	private Context appContext;
    WebView webView;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView; Android throws if a feature is
        // requested after content has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.appContext = this.getApplicationContext();

        this.setContentView(CommonUtils.getLayoutId(this.appContext, "com_gardatec_android_protocol"));

        progressDialog = new ProgressDialog(this);
        if (progressDialog != null) {
            progressDialog.setMessage("正在读取信息...");                    
            progressDialog.setIndeterminate(true);
            // Cancelable, so the user can dismiss the dialog with back; the cancel is passed to
            // ProgressCancelListener.
            progressDialog.setCancelable(true);
            progressDialog.setOnCancelListener(new ProgressCancelListener(this));
        }
        
        // webView
        webView = (WebView) findViewById(CommonUtils.getResourceId(this.appContext, "tenpay_webview"));
        webView.loadUrl("https://www.payment.example/v2/html5/basic/public/agreement/button_payment.html");

        // The dialog is shown right after the load starts; nothing in this class dismisses it.
        progressDialog.show();
        
        WebSettings webSettings = webView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webView.setWebViewClient(new ProtocolWebViewClient(this));
        
        ImageButton backButton = (ImageButton) findViewById(CommonUtils.getResourceId(this.appContext,
                "tenpay_protocol_back_btn"));
        backButton.setOnClickListener(new BackButtonClickListener(this));
    }
    
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event)  
    {  
        // Returning true consumes the key, so the activity stays open while the page has history;
        // otherwise the default handling, which usually finishes the activity, applies.
        if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()){  
            this.webView.goBack();
            return true;  
        }
        return super.onKeyDown(keyCode, event);  
    }
}
