/*
 * Shows a full-height about dialog whose two text views get HTML read from raw resources, with the
 * first text chosen by the pro flag passed to the constructor. onCreate does every resource read
 * through readRawTextFile, which uses the stored context, and then clears that context. Any error
 * while building the views is swallowed, which can leave the dialog partly filled.
 */
package com.velmevel.waves;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutDlg extends Dialog {
	private Context mContext = null;
	private boolean _pro = false;

	public AboutDlg(Context c, boolean pro) {
		super(c,R.style.FullHeightDialog);
		mContext = c;
		_pro = pro;
	}

	@Override
	public void onCreate(Bundle b) {
		try{
			setContentView(R.layout.about);
			
			TextView textView1=(TextView)findViewById(R.id.info_text1);
			
			// The pro flag only selects which raw resource fills the first view; the second view
			// always gets the same text.
			if(_pro)
				textView1.setText(Html.fromHtml(readRawTextFile(R.raw.about1pro)));
			else
				textView1.setText(Html.fromHtml(readRawTextFile(R.raw.about1)));
		
			textView1.setLinkTextColor(0xFFF5B23D);
			textView1.setTextColor(0xFFDDDDDD);
			Linkify.addLinks(textView1, Linkify.ALL);
			
			TextView textView2=(TextView)findViewById(R.id.info_text2);
			textView2.setText(Html.fromHtml(readRawTextFile(R.raw.about2)));
			textView2.setLinkTextColor(0xFFF5B23D);
			textView2.setTextColor(0xFFBBBBBB);
			Linkify.addLinks(textView2, Linkify.ALL);

			
			// After this line readRawTextFile can no longer reach resources and returns null, so
			// every text must be loaded above it.
			mContext=null;
		}
		catch(Throwable tr) {
		}
	}
	
	/**
	 * Lines are joined without separators, so the resource text relies on HTML tags, not line
	 * breaks, for layout. Any failure returns null; the resource is closed either way.
	 */
	public String readRawTextFile(int id) 
	{ 
		try (InputStream inputStream = mContext.getResources().openRawResource(id);
	        InputStreamReader in = new InputStreamReader(inputStream);
	        BufferedReader buf = new BufferedReader(in))
		{
	        String line;
	        StringBuilder text = new StringBuilder();
	        while(( line = buf.readLine()) != null) 
	        	text.append(line); 
	        return text.toString(); 
		}
		catch(Throwable tr) {
			
		}
		return null;
	}
}
