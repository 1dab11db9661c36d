/*
 * A dialog that inflates the popup layout, enables JavaScript on its WebView and loads a fixed
 * remote page into it when the dialog is created.
 */
package com.velmevel.waves;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

//////////////////////////////////////////////////////////////////////////
// PopupDlg
public class PopupDlg
	extends Dialog
{
	public 
	PopupDlg(Context activity)
	{
		super(activity);
	}

	public WebView
	webView()
	{
		return (WebView) findViewById(R.id.popupweb);
	}	

	@Override
	public void
	 onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.popup);
			// access web
			WebView wv = webView();
			WebSettings settings = wv.getSettings();
			settings.setJavaScriptEnabled(true); 
			// load url
			wv.loadUrl("https://vendor.example/newapps/popup.html");
		}
		catch (Throwable te) {
			// Any failure while inflating or loading is only printed, so the dialog is still
			// shown.
			te.printStackTrace();
		}
	}
}
