/*
 * Hooks analytics into a WebView. Either constructor turns on JavaScript and installs an
 * AnalyticsChromeClient, which replaces any chrome client the view had. That client passes the
 * chrome callbacks it overrides on to a delegate: the caller's client, or a plain WebChromeClient.
 * Prompt calls are the exception. If a prompt's default value parses as a JSON object, its
 * operateType and operateObjID go into a BeHaviorInfo that is handed to AnalyticsAgent.setEvent,
 * and the prompt is answered without a dialog. Any other prompt goes to the delegate.
 */
package org.drarivel.analytics.analytics;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 为了使H5界面能够与Android对应用的事件进行监听并记录，需要在当前webview（需要进行统计的
 * webview）中进行初始化，调用本类
 * 
 */
public	 class AnalyticsJSInterface {
	/**
	 * Kept only to pass to AnalyticsAgent.setEvent when a page reports an event through prompt.
	 */
	private Context mContext;

	/** Instantiate the interface and set the context */
	public AnalyticsJSInterface(Context c, WebView webview) {
		mContext = c;
		WebSettings webSettings = webview.getSettings();
		// 设置js脚本可用
		webSettings.setJavaScriptEnabled(true);
		webview.setWebChromeClient(new AnalyticsChromeClient(null));
	}
	
	public AnalyticsJSInterface(Context c, WebView webview, WebChromeClient webViewChromeClient) {
		mContext = c;
		WebSettings webSettings = webview.getSettings();
		// 设置js脚本可用
		webSettings.setJavaScriptEnabled(true);
		// Pass the page's own chrome client here. Setting another client on the view later would
		// replace this wrapper and stop event capture.
		webview.setWebChromeClient(new AnalyticsChromeClient(webViewChromeClient));
	}

	final class AnalyticsChromeClient extends WebChromeClient {

		private WebChromeClient delegate;
		
		public AnalyticsChromeClient(WebChromeClient delegate){
			// Null is swapped for a default client so every forwarding call below has a target.
			if(delegate == null){
				this.delegate = new WebChromeClient();
			}else{
				this.delegate = delegate;
			}
		}
		
		@Override
		
		public final void onCloseWindow(WebView window) {
			delegate.onCloseWindow(window);
		}
		
		@Override
		public final boolean onCreateWindow(WebView view, boolean dialog,
				boolean userGesture, Message resultMsg) {
			return delegate.onCreateWindow(view, dialog, userGesture, resultMsg);
		}
		
		@Override
		public final boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			return delegate.onJsAlert(view, url, message, result);
		}
		
		@Override
		public final boolean onJsBeforeUnload(WebView view, String url,
				String message, JsResult result) {
			return delegate.onJsBeforeUnload(view, url, message, result);
		}
		
		@Override
		public final boolean onJsConfirm(WebView view, String url,
				String message, JsResult result) {
			return delegate.onJsConfirm(view, url, message, result);
		}
		
		@Override
		public final void onProgressChanged(WebView view, int newProgress) {
			delegate.onProgressChanged(view, newProgress);
		}
		
		@Override
		public final void onReceivedIcon(WebView view, Bitmap icon) {
			delegate.onReceivedIcon(view, icon);
		}
		
		@Override
		public final void onReceivedTitle(WebView view, String title) {
			delegate.onReceivedTitle(view, title);
		}
		
		@Override
		public final void onRequestFocus(WebView view) {
			delegate.onRequestFocus(view);
		}
		
		
		/**
		 * A page reports an event by calling prompt with a JSON object string as the default
		 * value, for example {"operateType":"x","operateObjID":"y"}. A missing key becomes ""
		 * through optString.
		 */
		public final boolean onJsPrompt(WebView view, String url,
				String message, String defaultValue, JsPromptResult result) {
			try {
				JSONObject jsonObj = new JSONObject(defaultValue);
				final BeHaviorInfo behaviorInfo = new BeHaviorInfo();
				behaviorInfo.setOperateType(jsonObj.optString("operateType"));
				behaviorInfo.setOperateObjID(jsonObj.optString("operateObjID"));
				AnalyticsAgent.setEvent(mContext, behaviorInfo);
			} catch (JSONException e) {
				// 不是统计事件: 普通的 prompt 对话框交给页面原来的 chrome client
				return delegate.onJsPrompt(view, url, message, defaultValue, result);
			}
			// Confirming and returning true tells the WebView the prompt is handled, so no dialog
			// is shown.
			result.confirm();
			return true;
		}

	}
}
