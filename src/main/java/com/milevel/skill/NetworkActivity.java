/*
 * Opens a web page inside a WebView if a network connection is available, and otherwise shows an
 * error layout. The URL defaults to a help page and can be replaced by a non-empty "viewurl"
 * extra. While a page loads, the WebViewClient shows a loading dialog and disables the WebView. It
 * also keeps link navigation inside the WebView. The back key and the btn_history button step back
 * through the WebView's history.
 */
package com.milevel.skill;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.milevel.utils.Utils;

/**
 * 帮助页面
 * 
 */
public class NetworkActivity extends Activity {
	
	private TextView head_title;
	private ImageView btn_history;
	private Dialog progressDialog;
	private WebView webView;
	
	/**
	 * Used unless the intent supplies a non-empty "viewurl" extra.
	 */
	private String viewurl = "http://api.example/index.php?m=wap&c=apphelp"; 

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//判断是否有网络
		ConnectivityManager  mConnectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		
		//接收传值
		Bundle params = getIntent().getExtras();
		if(params != null){
			if(!Utils.isEmpty(params.getString("viewurl"))){
				viewurl = params.getString("viewurl");
			}
		}
		
		Boolean isnetwork = false;
		// getActiveNetworkInfo returns null when no network is active; isnetwork then stays false
		// and the error layout is shown.
		if (mConnectivityManager.getActiveNetworkInfo() != null) {
			isnetwork = mConnectivityManager.getActiveNetworkInfo().isAvailable();
		}
		
		if(isnetwork == true){
			setContentView(R.layout.activity_network);
			
			webView = (WebView) this.findViewById(R.id.webView);
			head_title = (TextView) this.findViewById(R.id.head_title);
			head_title.setText(R.string.member_setting_help);

			//WebView加载web资源
			webView.loadUrl(viewurl);
			// 覆盖WebView默认使用第三方或系统默认浏览器打开网页的行为，使网页用WebView打开
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					// onPageStarted can fire for each navigation; the null check keeps a single
					// dialog, which onPageFinished dismisses and clears.
					if (progressDialog == null) {
						progressDialog = Utils.createLoadingDialog(NetworkActivity.this);
						progressDialog.show();
						webView.setEnabled(false);
					}
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					//关闭加载框
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
						progressDialog = null;
						webView.setEnabled(true);
					}
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Loads the link in this same view; returning true stops the system from
					// handing the URL to another app.
					view.loadUrl(url);
					return true;
				}
			});
			WebSettings webSettings = webView.getSettings();
			// 设置WebView支持JavaScript脚本
			webSettings.setJavaScriptEnabled(true);
			// Each load fetches from the network instead of using cached copies.
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			
			//按钮history:向上返回按钮
			btn_history = (ImageView) this.findViewById(R.id.btn_history);
			btn_history.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					webView.goBack();// 跳转到上一个页面
				}
			});
		}else{
			setContentView(R.layout.activity_error_network);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// webView is null when the error layout was shown, so the back key then falls through to
		// the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();// 跳转到上一个页面
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
