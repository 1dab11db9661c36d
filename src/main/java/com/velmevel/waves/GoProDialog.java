/*
 * Builds a full-height upgrade dialog that fills three text views with HTML from raw resources
 * plus a price heading from the product info of the activity, and starts the purchase through the
 * activity when the buy button is tapped. The activity is held only through a weak reference, so
 * resource reads and click handling look it up again each time. Errors while building the views
 * are printed and leave the dialog partly filled; errors on click are swallowed.
 */
package com.velmevel.waves;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Html;
import android.text.util.Linkify;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

public class GoProDialog extends Dialog implements View.OnClickListener {
	
	/**
	 * Stays null when constructed without an activity, and activity() then returns null.
	 */
	private WeakReference<WavesActivity> _activityRef = null;
	
	public GoProDialog(WavesActivity activity) {
		super(activity,R.style.FullHeightDialog);
		if(activity!=null)
			_activityRef = new WeakReference<WavesActivity>(activity);
	}

	private WavesActivity activity() {
		if(_activityRef==null) {
			return null;
		}
		return _activityRef.get();
	}
	
	@Override
	public void onCreate(Bundle b) {
		try{
			setContentView(R.layout.gopro);
			
			WavesActivity activity = activity();

			TextView info0=(TextView)findViewById(R.id.proinfo_text0);
			String info0Txt = readRawTextFile(R.raw.gopro0);
			info0.setText(Html.fromHtml(info0Txt));
			info0.setLinkTextColor(0xFFF5B23D);
			info0.setTextColor(0xFFBBBBBB);
			Linkify.addLinks(info0, Linkify.ALL);

			TextView info1=(TextView)findViewById(R.id.proinfo_text1);
			String info1Txt = readRawTextFile(R.raw.gopro1);
			
			String price = activity._productInfo._proPrice;
			// A known price becomes an HTML level-3 heading; with no price the price view gets
			// empty text.
			if(price!=null)
				price = "<h3>" + price + "</h3>";
			else
				price = "";
			
			info1.setText(Html.fromHtml(info1Txt));
			info1.setLinkTextColor(0xFFF5B23D);
			info1.setTextColor(0xFFCECECE);
			Linkify.addLinks(info1, Linkify.ALL);

			TextView priceInfo=(TextView)findViewById(R.id.pricetext);
			priceInfo.setText(Html.fromHtml(price));
			priceInfo.setTextColor(0xFFEEEEEE);
			Linkify.addLinks(priceInfo, Linkify.ALL);

			TextView info2=(TextView)findViewById(R.id.proinfo_text2);
			String info2Txt = readRawTextFile(R.raw.gopro2);
			info2.setText(Html.fromHtml(info2Txt));
			info2.setLinkTextColor(0xFFF5B23D);
			info2.setTextColor(0xFFBBBBBB);
			Linkify.addLinks(info2, Linkify.ALL);

			buyBtn().setOnClickListener(this);
		}
		catch(Throwable tr) {
			tr.printStackTrace();
		}
	}
	
	protected Button buyBtn() {
		return (Button)findViewById(R.id.buybtn);
	}
	
	public String readRawTextFile(int id) 
	{ 
		try
		{
			// If the activity is gone or the resource can't be read, the exception is caught and
			// null is returned.
			InputStream inputStream = activity().getResources().openRawResource(id);
	        InputStreamReader in = new InputStreamReader(inputStream);
	        BufferedReader buf = new BufferedReader(in);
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

	@Override
	public void onClick(View v) {
		if(v==null)
			return;
		
		try {
			if(v==buyBtn()) {
				WavesActivity activity = activity();
				if(activity==null)
					return;
				
			    // The dialog closes only after startPurchase returns without throwing; a missing
			    // activity leaves it open.
			    activity.startPurchase();
				dismiss();
			}
		}
		catch(Throwable tr) {
			
		}
	}
}
