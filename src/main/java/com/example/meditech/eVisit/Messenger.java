/*
 * Connects a WebView page and native code through DOM events. initMessenger injects a listener
 * that passes each 'mobile_out' event's detail to the page's MHealth.sendMessage; it turns object
 * details into JSON and then sets window.isMobileStringified to false. sendToPWeb builds a JSON
 * payload and dispatches it as a 'mobile_in' event; the detail stays a string unless the page has
 * sent an object, in which case it is parsed. Both post their script to the activity's main
 * looper, so they can be called from any thread.
 */
package com.example.meditech.eVisit;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;

public class Messenger
	{
	private String TAG = "MHealth";
	private WebView m_webview;
	private Handler handler = null;

	Messenger(Activity activity, WebView webView)
		{
		m_webview = webView;
		handler = new Handler(activity.getMainLooper());
		}

	// installs a listener in the page that forwards 'mobile_out' events to the native MHealth.sendMessage
	public void initMessenger()
		{
		runOnUiThread(new Runnable()
			{
			@Override
			public void run()
				{
				m_webview.evaluateJavascript(
						"console.log('Android injection');"+
						"window.isMobileStringified=true;"+
						"window.addEventListener('mobile_out',function(event) {"+
						"if(typeof(event.detail)=='object'){"+
						"window.isMobileStringified=false;"+
						"MHealth.sendMessage(JSON.stringify(event.detail));"+
						"}else{MHealth.sendMessage(event.detail);}"+
						"})"
						, null);

				}
			});
		}

	// generates an Event that will be captured by PWeb
	public void sendToPWeb(final String module, final String type, String msg, String code, String reason)
		{
		final String eventDetail =
		"'{\"module\":\"" + escape(module)
		+ "\",\"type\":\"" + escape(type)
		+ "\",\"msg\":\"" + escape(msg)
		+ "\",\"code\":\"" + escape(code)
		+ "\",\"reason\":\"" + escape(reason)
		+ "\"}'"
		;
		final String call =
		"if(window.isMobileStringified){" +
		"window.dispatchEvent(new CustomEvent('mobile_in',{detail:"+eventDetail+"}));" +
		"}else{" +
		"window.dispatchEvent(new CustomEvent('mobile_in',{detail:JSON.parse("+eventDetail+")}));"+
		"}"
		;
		runOnUiThread(new Runnable()
			{
			@Override
			public void run()
				{
				m_webview.evaluateJavascript(call, null);
				}
			});
		Log.d(TAG, call);
		}

	// escapes a value for a JSON string that is itself placed in a single-quoted JavaScript string
	private static String escape(String value)
		{
		String json = String.valueOf(value)
				.replace("\\", "\\\\")
				.replace("\"", "\\\"")
				.replace("\n", "\\n")
				.replace("\r", "\\r");
		return json
				.replace("\\", "\\\\")
				.replace("'", "\\'");
		}

	private void runOnUiThread(Runnable r)
		{
		handler.post(r);
		}
	}
