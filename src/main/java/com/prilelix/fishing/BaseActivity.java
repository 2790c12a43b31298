/*
 * Base for the app's activities that ties lifecycle callbacks to ad display, billing results,
 * runtime permissions and a connectivity receiver. requestPermission either answers at once or
 * parks its callback in pendingCallbacks under the request code until onRequestPermissionsResult
 * delivers it. The banner is created on resume when AppHelper.showAds() is true, and it is torn
 * down on resume, purchase or consume when that turns false. A loaded banner starts a one-minute
 * idle timer that offers ad removal. onCreate registers the connectivity receiver and onDestroy
 * unregisters it and drops the banner, timer, callbacks and tasks, so the two calls must pair.
 */
package com.prilelix.fishing;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseActivity extends AppCompatActivity
						  implements AdManager.AdManagerListener,
						  			 BillingManager.BillingListener,
						  			 ConnectivityReceiver.ConnectivityListener {

	/**
	 * Receives the outcome of requestPermission: at once when the permission is already held, or
	 * later from the rationale dialog or onRequestPermissionsResult.
	 */
	interface PermissionCallback {
		public void onPermissionGranted();
		public void onPermissionDenied();
	}
	
	/**
	 * Cancels with interruption each task in runningTasks not already cancelled; onPause and
	 * onDestroy call it so background work stops with the activity.
	 */
	protected void cancelTasks() {
		for (AsyncTask t: runningTasks) {
			if (!t.isCancelled()) t.cancel(true);
		}
	}
	
	/**
	 * If the system says a rationale is due, the rationale text is shown first; a positive answer
	 * continues to the system request and any other button reports denial. Otherwise the system
	 * request is made directly.
	 */
	public void requestPermission(final String permission,
								  String rationale, 
								  final int requestCode,
								  final PermissionCallback callback) {
		if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				new AppHelper.ChoiceDialog(this, 
						 				   getString(R.string.title_information), 
						 				   rationale,
						 				   new AppHelper.ChoiceDialog.ChoiceListener() {
					public void onChoice(int which) {
						if (which == Dialog.BUTTON_POSITIVE) {
							requestPermissionNow(permission, requestCode, callback);
						} else {
							callback.onPermissionDenied();
						}
					}
				});
			} else {
				requestPermissionNow(permission, requestCode, callback);
			}
		} else {
        	// Have permission
        	callback.onPermissionGranted();
		}
	}

	private void requestPermissionNow(String permission, 
										int requestCode, 
										PermissionCallback callback) {
		// The callback is stored before asking the system so the result handler can find it; a
		// second request with the same requestCode replaces the earlier callback, which is then
		// never called.
		synchronized (pendingCallbacks) {
			pendingCallbacks.put(new Integer(requestCode), callback);
			ActivityCompat.requestPermissions(this, new String[] { permission }, requestCode);
		}
	}

	protected void onCreate(@Nullable Bundle savedInstanceState) {
		// Registered before super.onCreate and unregistered in onDestroy; connectivity changes
		// reach this activity as its ConnectivityListener.
		connectivityReceiver = new ConnectivityReceiver(this);
		registerReceiver(connectivityReceiver, 
				 		 new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		super.onCreate(savedInstanceState);
	}
	
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, 
			                               int[] grantResults) {
		synchronized (pendingCallbacks) {
			Integer key = new Integer(requestCode);
			// Results for request codes not stored here are ignored.
			if (pendingCallbacks.containsKey(key)) {
				PermissionCallback cb = pendingCallbacks.get(key);
				boolean permissionGranted = false;
				// Only the last entry of grantResults decides the outcome; an empty array leaves
				// it false, so it is reported as denied.
				for (int res : grantResults) {
					permissionGranted = (res == PackageManager.PERMISSION_GRANTED);
				}
				if (permissionGranted) {
		        	// Have permission
		        	cb.onPermissionGranted();
				} else {
					cb.onPermissionDenied();
				}
				// Removed after the callback runs, so each stored request is answered once.
				pendingCallbacks.remove(key);
			}
		}
	}
    
    /**
     * Pauses the banner and stops the idle timer; onResume restarts the timer from a full minute,
     * because CountDownTimer.start counts from the beginning.
     */
    public void onPause() {
    	if (adManager != null) adManager.pauseBanner();
    	if (idleTimer != null) idleTimer.cancel();
		cancelTasks();
		super.onPause();
	}
	
	/**
	 * Replaces adManager with a new banner anchored to R.id.base_layout and starts loading ads.
	 */
	protected void showAdBanner() {
		this.adManager = new AdManager(this, R.id.base_layout);
		this.adManager.loadAds();
	}
	
	/**
	 * Creates the ad banner if ads are now due, or tears it down if ads are off (for example after a
	 * purchase).
	 */
	public void onResume() {
    	// Creating first and testing adManager afterwards lets a freshly created banner also be
    	// resumed in the same pass.
    	if (AppHelper.showAds() &&
    		adManager == null) showAdBanner();
    	if (adManager != null) {
    		if (AppHelper.showAds()) {
        		adManager.resumeBanner();
				if (idleTimer != null) idleTimer.start();
    		} else {
    			adManager.destroyBanner();
    			adManager = null;
    			if (idleTimer != null) idleTimer.cancel();
    		}
    	}
		super.onResume();
	}
	
	public void onDestroy() {
		// Releases what onCreate and onBannerLoaded acquired; once pendingCallbacks is cleared,
		// any permission result that arrives later is ignored.
		if (connectivityReceiver != null) {
			unregisterReceiver(connectivityReceiver);
			connectivityReceiver = null;
		}
		if (adManager != null) {
			adManager.destroyBanner();
			adManager = null;
		}
		if (idleTimer != null) idleTimer.cancel();
		synchronized (pendingCallbacks) {
			pendingCallbacks.clear();
		}
		cancelTasks();
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Billing flows launched from this activity report back here; results the billing manager
		// does not claim go to the normal handler.
		BillingManager b = BillingManager.getInstance();
		if (!b.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/** AdManagerListener interface methods **/
	
	@Override
	public void onBannerLoaded(AdManager m) {
		// Only one idle timer exists at a time; banner loads while one is running do nothing.
		if (AppHelper.showAds() &&
			idleTimer == null) {
			// Runs 60000 ms with 1000 ms ticks that do nothing.
			idleTimer = new CountDownTimer(60000, 1000) {
				@Override
				public void onTick(long arg0) {}
				@Override
				public void onFinish() {
					// Skips the dialog when the activity is closing; clearing the field lets a
					// later banner load start a new timer.
					if (!isFinishing()) AppHelper.showRemoveAdsDialog(BaseActivity.this);
					idleTimer = null;
				}
			};
			idleTimer.start();
		}
	}
	
	@Override
	public void onInterstitialLoaded(AdManager m) {
	}
	
	/** BillingListener interface methods **/
	
	@Override
	public void onBillingReady(BillingManager b) {
	}

	@Override
	public void onPurchaseFinished(BillingManager b, String sku) {
		// After a purchase the banner goes away only if AppHelper.showAds() now reports ads are
		// off.
		if (adManager != null && !AppHelper.showAds()) {
			adManager.destroyBanner();
			adManager = null;
		}
	}

	@Override
	public void onPurchaseError(BillingManager b, String sku, String msg) {
		// A failed purchase rebuilds the banner when ads still apply.
		if (AppHelper.showAds()) {
			showAdBanner();
		} else {
			if (adManager != null) adManager.destroyBanner();
		}
		// An empty message, such as the one BillingManager sends for response -1005, shows no
		// dialog.
		if (msg != null && !msg.isEmpty()) {
			AppHelper.showMessage(this, getString(R.string.title_problem), msg);
		}
	}

	@Override
	public void onConsumeFinished(BillingManager b, String sku) {
		// Consuming a purchase can make ads due again, so the banner is rebuilt when
		// AppHelper.showAds() is true.
		if (AppHelper.showAds()) {
			showAdBanner();
		} else {
			if (adManager != null) adManager.destroyBanner();
		}
	}

	@Override
	public void clearPendingRequest() {
		synchronized (pendingRequest) {
			// Resets pendingRequest to -1 while holding its lock.
			pendingRequest = -1;
		}
	}
		
    /** Member variables **/
    
	private CountDownTimer idleTimer;
	private AdManager adManager = null;
	/**
	 * Tasks cancelled by cancelTasks on pause and destroy.
	 */
	private ArrayList<AsyncTask> runningTasks = new ArrayList<AsyncTask>(3);
	/**
	 * Permission callbacks keyed by request code; every access synchronizes on the map itself.
	 */
	private HashMap<Integer, PermissionCallback> pendingCallbacks = new HashMap<Integer, PermissionCallback>(3);
	private Integer pendingRequest = new Integer(-1);
	private ConnectivityReceiver connectivityReceiver = null;
}
