// Stand-in for Google's ads library (not served here, and an ad service is not rebuilt):
// a banner View that fetches nothing and shows a plain solid placeholder with the word "Ad",
// so a person sees where the banner goes. loadAd reports onAdLoaded; a paused banner draws
// greyed, a destroyed one draws and reports nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

public class AdView extends View {
	private AdSize _adSize = AdSize.SMART_BANNER;
	private AdListener _listener = null;
	private boolean _loaded = false;
	private boolean _paused = false;
	private boolean _destroyed = false;
	private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AdView(Context context) {
		super(context);
	}

	/** The stand-in fetches nothing, so the unit is not used. */
	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize adSize) {
		_adSize = adSize;
	}

	public void setAdListener(AdListener listener) {
		_listener = listener;
	}

	public void loadAd(AdRequest request) {
		if (_destroyed)
			return;
		_loaded = true;
		invalidate();
		if (_listener != null)
			_listener.onAdLoaded();
	}

	public void pause() {
		_paused = true;
		invalidate();
	}

	public void resume() {
		_paused = false;
		invalidate();
	}

	public void destroy() {
		_destroyed = true;
		_loaded = false;
		_listener = null;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		int width = _adSize._widthDp < 0 ? MeasureSpec.getSize(widthMeasureSpec) : (int) (_adSize._widthDp * density);
		setMeasuredDimension(width, (int) (_adSize._heightDp * density));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!_loaded)
			return;
		_paint.setColor(_paused ? 0xFF808080 : 0xFF3D7FD9);
		canvas.drawRect(0, 0, getWidth(), getHeight(), _paint);
		_paint.setColor(0xFFFFFFFF);
		_paint.setTextSize(getHeight() * 0.5f);
		_paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText("Ad", getWidth() / 2f, getHeight() * 0.68f, _paint);
	}
}
