/*
 * Runs the app's single screen: it keeps the device awake, asks for microphone access before
 * starting the MainView, and runs an in-app billing check that decides between showing a banner ad
 * and offering the pro upgrade. In onCreate, stored preferences load first, then billing setup
 * starts. Billing callbacks drive the rest: a failed setup shows ads; a finished inventory query
 * either marks the user pro or shows ads and enables the remove-ads menu item. ProductInfo is the
 * state shared by the menu, the ad methods and the billing listeners, and _isPro is persisted on
 * pause and after a purchase.
 */
package com.velmevel.waves;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velmevel.waves.billing.IabHelper;
import com.velmevel.waves.billing.IabResult;
import com.velmevel.waves.billing.Inventory;
import com.velmevel.waves.billing.MenuInvalidator;
import com.velmevel.waves.billing.Purchase;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class WavesActivity extends AppCompatActivity implements View.OnClickListener
{
	/**
	 * Product id used for the inventory query, the purchase flow and the owned-purchase check.
	 */
	protected static final String SKU_PRO= "com.velmevel.waves.pro";

	/**
	 * Request code passed to launchPurchaseFlow; onActivityResult hands only results carrying this
	 * code to the billing helper.
	 */
	private static final int PRO_REQUEST = 5;


  private static final String 	AD_UNIT_STANDARD_BANNER ="ca-app-pub-0000000000000000/0000000000";
  private AdView 				_adView=null;
  private static final String 	KEY_PRO="PROKEY";

  /**
   * Non-null exactly while screenON holds the lock, which keeps screenON and screenOff from
   * acquiring or releasing twice.
   */
  protected PowerManager.WakeLock _WakeLock=null;

  /**
   * Fixed fragments that buildKey joins around the raw resource text to form the billing key.
   */
  private String 				_littleName="MIIB";
  private char 					_littleC='H';
  private String 				_littleEnd="AB";
  /**
   * Temporary slot used by buildKey and swapKeyName; after initBilling it holds the key actually
   * given to IabHelper.
   */
  private String 				_base64bName=null;
  


  /**
   * Concatenates every line of the raw resource with the line breaks dropped, so the result is one
   * continuous string; any read failure returns null.
   */
  private String readRawText(int id)
  {
    try
    {
		InputStream inputStream=getResources().openRawResource(id);
		InputStreamReader in = new InputStreamReader( inputStream);
		BufferedReader buf=new BufferedReader(in);
		String line;
		StringBuilder text=new StringBuilder();
		while (( line = buf.readLine() ) != null)
			text.append(line);

      return text.toString();
    }
    catch(Throwable th)
    {

    }
    return null;
  }
  


  // Assembles the billing public key from the raw resource and fixed fragments;
  // the field receives the single-suffixed form, the return value the double-suffixed one
  private String buildKey()
  {
    // _littleC is incremented on every call, so only the first call yields the intended prefix;
    // nextC.substring(1) keeps just that incremented character after _littleName.
    String key=readRawText(R.raw.pk);
    _littleC++;
    String nextC="A"+_littleC;
    String basicNamE=_littleName+nextC;
    String nextName=nextC.substring(1);
    nextName=_littleName+nextName;

    nextName=nextName+key;
    nextName+=_littleEnd;
    _base64bName=nextName;
    nextName+=_littleEnd;
    return nextName;
  }

  
  
  /**
   * Returns the single-suffixed key that buildKey left in the field and puts the double-suffixed
   * one there instead; returns null if assembly throws.
   */
  private String swapKeyName()
  {
    try
    {
		String result=buildKey();
		String temp=_base64bName;
		_base64bName=result;
		return temp;
      
    }
    catch(Throwable th)
    {

    }
    return null;
  }
  
	
	  
  /**
   * Created in initBilling, disposed and set to null in onDestroy; methods that use it return
   * early while it is null.
   */
  private IabHelper 			_billingHelp					= null;
  
  /**
   * The returned key overwrites the field, so IabHelper receives the single-suffixed form. A pro
   * user gets a helper without setup, so no queries run; any exception falls back to showing ads.
   */
  private void initBilling()
  {
    try
    {
		_base64bName=swapKeyName();
      
		_billingHelp = new IabHelper(this, _base64bName);
      
		if (_productInfo._isPro)
		{
			_productInfo._canOfferInApp=false;
			return;
		}
      
		_billingHelp.startSetup(new BillingCreateListener());
    }
    catch (Throwable ex)
    {
		createAdd();
    }
  }
  
  
  protected void billingGetPrice()
  {
    try
    {				
		if (_billingHelp==null)
			return;
      
		ArrayList<String> additionalSkuList = new ArrayList<String>();
		additionalSkuList.add(SKU_PRO);
      
		IabHelper.QueryInventoryFinishedListener listen=new BillingQueryListener();
      
		// Queries owned purchases plus details for SKU_PRO; the result arrives in
		// BillingQueryListener.
		_billingHelp.queryInventoryAsync(true, additionalSkuList,listen);
    }
    catch(Throwable th)
    {
      
    }
  }
  
	
  /**
   * Posts the purchase launch to the UI thread so callers on any thread can start it.
   */
  public void startPurchase()
  {
    try
    {
		runOnUiThread(new Runnable()
				{
					@Override public void run()
					{
						startPurchasePrv();
					}
				});
    }
    catch(Throwable th)
    {

    }
  }
  
  protected void startPurchasePrv()
  {
    try
    {
		if (_billingHelp==null)
			return;
      
		// Cleared while the purchase screen is outstanding; onActivityResult sets it back.
		_mayStop=false;
      
		BillingPurchaseListener list=new BillingPurchaseListener();
		_billingHelp.launchPurchaseFlow(this, SKU_PRO, PRO_REQUEST, list, "");
    }
    catch (Throwable ex)
    {
      
    }
  }
  
  
  public void requestRecordAudioPermission()
  {
    String perm=android.Manifest.permission.RECORD_AUDIO;
    
    // Request code 1 here must match the case in onRequestPermissionsResult; when access is
    // already granted the MainView starts at once.
    if (ContextCompat.checkSelfPermission(this,perm)!= PackageManager.PERMISSION_GRANTED)
		ActivityCompat.requestPermissions(this, new String[]{perm}, 1);
	else
		mainView().start(this);
  }
  
  
  @Override public void onRequestPermissionsResult(int requestCode,String permissions[],int[] grantResults)
  {
    super.onRequestPermissionsResult(requestCode,permissions,grantResults);
    
    switch (requestCode)
    {
      case 1:
	{
		// An empty result array means the request was interrupted, so it gets the same message as
		// a denial.
		if (grantResults.length> 0) 
		{
			if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
			{
				msg("This app needs permission to use microphone! Please check settings");
			}
			else
				mainView().start(this);
		} 
		else
		{
			msg("This app needs permission to use microphone! Please check settings");
		}
		break;
	}
    }
  }
  
  public void msg(String mg)
  {
    try
    {
		Toast toast = Toast.makeText(this, mg, Toast.LENGTH_LONG);
		toast.show();
    }
    catch (Throwable th)
    {
    }
  }


  /**
   * setContentView must precede mainView(), which looks the view up by id. DeviceManager.Marshall
   * forces pro mode, which also suppresses ads and the offer.
   */
  @Override public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    loadPrefs();
    DeviceManager.checkDevice();
    
    if (DeviceManager.Marshall)
    {
      _productInfo._isPro=true;
      _productInfo._canOfferInApp=false;
    }
    setContentView(R.layout.mainview);
    screenON();
    initBilling();
    mainView().init(this);
  }
  
  
  /**
   * Holds a partial wake lock and sets the keep-screen-on window flag; the lock lasts until
   * screenOff runs in onPause or onDestroy, and onResume takes it again.
   */
  private void screenON()
  {
	if (_WakeLock != null)
		return;

	try
    {
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

		_WakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "com.example:osciloscope");
		_WakeLock.acquire();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    catch (Throwable ex)
    {
    }
  }
  
  private void screenOff()
  {
	if (_WakeLock == null)
		return;

	try
    {
		_WakeLock.release();
		_WakeLock = null;
    }
    catch (Throwable ex)
    {
    }
  }

  @Override public void onClick(View v)
  {
  }

  @Override protected void onStart()
  {
    super.onStart();
  }

  /**
   * Saves the pro flag, stops the MainView and releases the wake lock before the superclass pause,
   * then pauses the banner.
   */
  @Override protected void onPause()
  {
	  try
		  {    
			  savePrefs();
    
			  MainView mv=mainView();
			  if (mv!=null)
				  mv.stop();
		  }
		  catch (Throwable ex)
		  {
		  }
	  screenOff();

	  super.onPause();

	  try
      {
		AdView adView=_adView; 

		if (adView!=null)
			adView.pause();
      }
    catch (Throwable ex)
      {
      }
  }

  /**
   * Takes the wake lock again and asks for microphone access on every resume, so the MainView is
   * restarted each time the activity returns once permission exists.
   */
  @Override protected void onResume()
  {	  
    screenON();

    try
    {
		requestRecordAudioPermission();
		
		// The banner resumes only if its container is visible, so an ad hidden by hideAdPrv stays
		// paused.
		if (admobParentView().getVisibility()==View.VISIBLE) 
		{
			AdView adView=_adView; 
			
			if (adView!=null)
				adView.resume();
		}
    }
    catch (Throwable ex)
    {
    }
    
    
	super.onResume();
  }
  /**
   * Computes the diagonal in inches from pixels divided by dpi; e.g. 1080/420 ≈ 2.57 and 1920/420
   * ≈ 4.57 give about 5.24 inches, which is below 6 and returns false.
   */
  public boolean isTablet()
  {
	try
    {
		DisplayMetrics dm = getResources().getDisplayMetrics();
		float screenWidth  = dm.widthPixels / dm.xdpi;
		float screenHeight = dm.heightPixels / dm.ydpi;
		double size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
    
		return size >= 6;
    }
    catch(Throwable th)
    {

    }
    return false;
  }
  
  /**
   * A configuration change rebuilds the banner so the smart banner is sized for the new screen.
   */
  @Override public void onConfigurationChanged(Configuration newConfig)
  {  	
    try
    {
		super.onConfigurationChanged(newConfig);
    
		if (newConfig==null)
			return;

		restartAd();
    }
    catch(Throwable th)
    {

    }
  }
  

  @Override public boolean onCreateOptionsMenu(Menu menu)
  {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main, menu);
    _menuCreated=true;
    return true;
  }

  /**
   * Releases the wake lock and stops the MainView before the superclass call, then disposes
   * billing and the ad.
   */
  @Override protected void onDestroy()
  {
    screenOff();
    
    mainView().stop();
    
    super.onDestroy();
    
    try
    {
		if (_billingHelp!=null)
			_billingHelp.dispose();
		_billingHelp=null;
      
		AdView adView=_adView; 
		
		if (adView!=null)
			adView.destroy();
    }
    catch(Throwable th)
    {

    }
  }
  
  /**
   * Shared billing state: _isPro is persisted under KEY_PRO, _canOfferInApp controls the
   * remove-ads menu item, and _proPrice holds the formatted store price.
   */
  public static  class ProductInfo
  {
    
	/**
	 * Set true only after a price has been read for SKU_PRO; cleared for pro users.
	 */
	public boolean 			_canOfferInApp=false;
    
	public boolean 			_isPro=false;
    
	public String 			_proPrice=null;

  }

  public ProductInfo		_productInfo=new ProductInfo();
    
  

  
  
  public MainView mainView() 
  {
    return (MainView)findViewById(R.id.mainview);
  }
  
  private void gotoVelmeVel()
  {
    try
    {
		Uri uri = Uri.parse("http://waves-maker.example/");
		Intent visitIntent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(visitIntent);
    }
    catch (Throwable ex)
    {
    }
  }
  
  
  @Override public boolean onOptionsItemSelected(MenuItem item) 
  {
    
    switch (item.getItemId())
    {
      case R.id.menu_about:
	showAbout();
	break;
      case R.id.menu_removeads:
	removeAds();
	break;
    }
    return true;
  }
    
  private void showAbout()
  {
    try
    {
      AboutDlg about=new AboutDlg(this,_productInfo._isPro);  
      about.setTitle(R.string.abouttitle);
      about.show();
    }
    catch(Throwable th)
    {
      
    }
  }
  
  /**
   * A missing value defaults to false, so a first run is treated as non-pro until billing reports
   * a purchase.
   */
  private void loadPrefs()
  {
    try
    {
      SharedPreferences prefs=getPreferences(0);
      _productInfo._isPro=prefs.getBoolean(KEY_PRO, false);
    }
    catch(Throwable th)
    {
      
    }
  }
  
  private void savePrefs()
  {
    try
    {
		SharedPreferences prefs=getPreferences(0);
		SharedPreferences.Editor editor=prefs.edit();
		editor.putBoolean(KEY_PRO,_productInfo._isPro);
		// commit writes synchronously, so the flag is stored before the caller continues.
		editor.commit();
    }
    catch(Throwable th)
    {
      
    }
  }
  
  public LinearLayout admobParentView()
  {
		return (LinearLayout)findViewById(R.id.banner_adview);
  }
  
  
  /**
   * Posts banner creation to the UI thread; it is the path used by billing callbacks, which may
   * arrive off that thread.
   */
  protected void createAdd()
  {
    try
    {
		runOnUiThread(new Runnable()
				{
					@Override public void run()
					{
						try
						{
							createAddPrv();
						}
						catch (Throwable th)
						{

						}
					}
				});
    }
    catch(Throwable th)
    {

    }
  }

  /**
   * Forwards every ad event to AdListener without extra handling.
   */
  protected static class MyAdListener extends AdListener
  {
    public MyAdListener()
    {
      super();
    }

    @Override public void onAdClicked()
    {
      super.onAdClicked();
    }

    @Override public void onAdClosed()
    {
      super.onAdClosed();
    }

    @Override public void onAdFailedToLoad(LoadAdError error)
    {
      super.onAdFailedToLoad(error);
    }

    @Override public void onAdImpression()
    {
      super.onAdImpression();
    }

    @Override public void onAdLoaded()
    {
      super.onAdLoaded();
    }

    @Override public void onAdOpened()
    {
      super.onAdOpened();
    }
  }


  /**
   * Pauses, hides and destroys the banner and clears the field, so later show or resume calls find
   * no ad.
   */
  protected void stopAds()
  {
	try
	{
		AdView adView = _adView;

		if (adView == null)
			return;

		adView.pause();
		adView.setVisibility(View.GONE);
		adView.destroy();
		_adView=null;
	}
	catch(Throwable th)
	{

	}
  }



  /**
   * Each guard leaves _adView unchanged: old API levels, Marshall devices, no active network and
   * pro users get no banner.
   */
  protected void createAddPrv()
  { 
    try
    { 	
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.GINGERBREAD)
			return;

		if (DeviceManager.Marshall)
			return; 
    
		if (!hasConnection())
			return;
    
		if (_productInfo._isPro)
			return;

      
		MobileAds.initialize(this,new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {

			}
		});
		_adView=new AdView(this);
		_adView.setAdUnitId(AD_UNIT_STANDARD_BANNER);
		_adView.setAdSize(AdSize.SMART_BANNER);

      AdListener listener=new MyAdListener();
      _adView.setAdListener(listener);
      admobParentView().addView(_adView);
      	  
		AdRequest adRequest = new AdRequest.Builder().build();
		_adView.loadAd(adRequest);
    }
    catch(Throwable th)
    { th.printStackTrace();

    }
  }

  
  /**
   * Returns true whenever an active network record exists; it does not check whether that network
   * is connected.
   */
  protected boolean hasConnection()
  {
    try
    {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
      
		if (activeNetwork != null)
			return true;
    }
    catch(Throwable th)
    {

    }
    return false;
  }
  
  /**
   * Visibility is read before hideAd hides the container, so a banner visible before the rebuild
   * is shown again afterwards.
   */
  protected void restartAd()
  {
    try
    {
		boolean visible=false;
    
		if (admobParentView().getVisibility()==View.VISIBLE)
			visible=true;
    
		hideAd();
    
    
		AdView adView = _adView;
      
		if (adView!=null)
		{
			adView.destroy();
			admobParentView().removeAllViews();
		}
      
		// Called from the UI thread, these runOnUiThread calls run immediately in order: hide,
		// destroy, create, show.
		createAdd();
    
		if (visible)
			showAd();
    }
    catch (Throwable th)
    {
    }
  }
  
  
  public void showAd()
  {
    try
    {
		runOnUiThread(new Runnable()
				{
					@Override public void run()
					{
						showAdPrv();
					}
				});
    }
    catch(Throwable th)
    {

    }
  }

  public void showSound()
  {
  }

  public void hideAd()
  {
    try
    {
		runOnUiThread(new Runnable()
				{
					@Override public void run()
					{
						hideAdPrv();
					}
				});
    }
    catch(Throwable th)
    {

    }
  }
  
  /**
   * Pauses the banner and hides its container, but keeps the AdView so showAdPrv can resume it.
   */
  protected void hideAdPrv()
  {
    try
    {		
		AdView ad=_adView;
      
		if (ad!=null)
			ad.pause();
		admobParentView().setVisibility(View.GONE);
    }
    catch (Throwable th)
    {
      th.printStackTrace();
    }
  }
  
  /**
   * Uses the same gates as createAddPrv except the network check, and also needs an existing
   * banner.
   */
  protected void showAdPrv()
  {
    
    try
    { 
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.GINGERBREAD)
			return;
      
		if (DeviceManager.Marshall)
			return; 
		
		if (_productInfo._isPro)
			return;  
		
		if (_adView==null)
			return;

		admobParentView().setVisibility(View.VISIBLE); 
		_adView.resume();
	}
    catch (Throwable th)
    {
      th.printStackTrace();
    }
	  
  }
  private boolean _mayStop=true;
  

  
  
  /**
   * Results for other request codes go straight to the superclass; billing results go to the
   * helper first, and to super only if it doesn't handle them.
   */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode!= PRO_REQUEST)
    {
		super.onActivityResult(requestCode, resultCode, data);
		return;
    }
    
    _mayStop=true;
    
    if (_billingHelp==null)
		return;
    
    try
    {
		if (!_billingHelp.handleActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
    }
    catch (Throwable th)
    {
    }
    
  }
  
  
  /**
   * The remove-ads item is shown only while _canOfferInApp is true; a lookup failure is swallowed
   * and the menu still shows.
   */
  @Override public boolean onPrepareOptionsMenu(Menu menu)
  {
    if (menu==null)
		return false;
  
    
    try
    {
		MenuItem item=menu.findItem(R.id.menu_removeads);	
		
		if (_productInfo._canOfferInApp)
			item.setVisible(true);
		else
			item.setVisible(false);
    }
    catch(Throwable th)
    {
     
    }
   
    
    return true;
  }
  
	/**
	 * A null result or failed setup shows ads; a successful one continues with the price query.
	 */
	public class BillingCreateListener implements IabHelper.OnIabSetupFinishedListener
	{
		@Override public void onIabSetupFinished(IabResult result)
		{
			try
			{
				if (result==null)
				{
					createAdd();
					return;
				}
      
				if (result.isSuccess())
            	billingGetPrice();
				else
					createAdd();
				return;
			}
			catch (Throwable ex)
			{
			}
        
		}
    
	}
  
	/**
	 * Completes the setup chain: an owned SKU_PRO makes the user pro with no ads, otherwise the
	 * price is read and the offer enabled.
	 */
	public class BillingQueryListener implements IabHelper.QueryInventoryFinishedListener
	{
		@Override public void onQueryInventoryFinished(IabResult result, Inventory inv)
		{
			if (result==null)
				return;
      
			try
			{
				if (result.isFailure())
					return;
        
				if (inv==null)
					return;
        
				// The flag is only in memory here; savePrefs in onPause persists it.
				if (inv.hasPurchase(SKU_PRO))
				{
					_productInfo._isPro=true;
					return;
				}
				
				// Ads are requested before the price lookup, so they appear even if getSkuDetails
				// returns nothing and the next line throws.
				createAdd();
				
        
				String price= inv.getSkuDetails(SKU_PRO).getPrice();
        
				_productInfo._proPrice=price;
        
				if (_productInfo._proPrice!=null)
					 _productInfo._canOfferInApp=true;
        
				reinitMenu();
			}
			catch (Throwable ex)
			{
			}
		}		
	}
  
	/**
	 * A successful SKU_PRO purchase switches to pro mode immediately.
	 */
	public class BillingPurchaseListener implements IabHelper.OnIabPurchaseFinishedListener
	{
    
		@Override public void onIabPurchaseFinished(IabResult result, Purchase info)
		{
			if (result==null)
				return;
      
			try
			{
				if (result.isFailure())
					return;
        
				if (info.getSku().equals(SKU_PRO))
				{
					_productInfo._isPro=true;
					_productInfo._canOfferInApp=false;
					// Saved right away instead of waiting for onPause, then the banner is torn
					// down and the menu refreshed so the remove-ads item disappears.
					savePrefs();
					stopAds();
					reinitMenu();
				}
			}
			catch (Throwable ex)
			{
			}
		}		
	}
  
  
  
  protected void removeAds()
  {
    try
    {
		GoProDialog dlg=new GoProDialog(this);
		dlg.setTitle(R.string.removeads);
		dlg.show();
    }
    catch(Throwable th)
    {

    }
    
  }
  
  private boolean _menuCreated=false;

  
  /**
   * Does nothing until _menuCreated is true; after that it asks MenuInvalidator to rebuild the
   * options menu.
   */
  public void reinitMenu()
  {
    try
    {
		if (!_menuCreated)
			return;
      
		MenuInvalidator.getMenuInvalidator().invalidateMenu(this);
    }
    catch(Throwable th)
    {

    }
  }


}
