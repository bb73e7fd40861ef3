/*
 * Hosts a native game engine on Android. It keeps a static reference to the live activity and
 * forwards lifecycle events to the GL view, the audio engine and the game utilities. At creation
 * it fetches the advertising ID on a background task. postCreate then hands the assets, the
 * document path and the language to native code. startIAB sets up billing and queries inventory
 * after a delay, and purchase and consume results flow through listener fields to overridable
 * hooks. onDestroy releases audio and game data, clears the static instance and views, disposes
 * billing and finally calls GameUtils.killSelf.
 */
package com.pelvario.engine;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.pelvario.engine.util.IabHelper;
import com.pelvario.engine.util.IabResult;
import com.pelvario.engine.util.Inventory;
import com.pelvario.engine.util.Purchase;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

public class MainActivity extends Activity {

	static {
		// Loaded in the static initializer so native methods such as setAssetManager are bound
		// before any instance exists.
		System.loadLibrary("Cocos");
	}

	/**
	 * Null until startIAB runs and again after onDestroy; the buy, consume and activity-result
	 * paths check it, so calls made before setup do nothing.
	 */
	public IabHelper m_iabHelper = null;
	/**
	 * Created when the class loads, on that thread's looper; handleMessage adds nothing to the
	 * base behaviour.
	 */
	public static Handler gameHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
		}
	};
	
	public GL2JNIView getGLView() { return m_glView; }
	
	/**
	 * Reads the advertising ID off the main thread, since the lookup blocks, and stores it on the
	 * main thread when done.
	 */
	private class GetGAIDTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... arg0) {
			AdvertisingIdClient.Info adInfo = null;
			try {
				adInfo = AdvertisingIdClient.getAdvertisingIdInfo(MainActivity.getInstance().getApplicationContext());
				
				// When the user limits ad tracking, the ID is withheld and an empty string is
				// stored.
				if ( adInfo.isLimitAdTrackingEnabled() ) {
					return "";
				}
							
			} catch (Exception e) {
				e.printStackTrace();
			}
			// If the lookup threw, adInfo is still null and getId throws; the second catch turns
			// that into an empty ID.
			String id = "";
			try {
				id = adInfo.getId();
			} catch (Exception e) {
				
			}
			
			return id;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread; until it does, getAdverticeID returns the empty initial
			// value.
			MainActivity.getInstance().m_adverticeID = result;

			DebugUtil.LogDebug("AdverticeID", "id is:" + result);
		}
		
	};
	
	public GL2JNIView m_glView = null;
	public CustomRelativeLayout m_gameLayout = null;	
	public String m_adverticeID = "";
	
	public static MainActivity m_instance = null;
	public static MainActivity getInstance() {
		return m_instance;
	}
	/**
	 * Hex-encodes the MD5 digest as 32 lowercase characters; if MD5 is unavailable, the input
	 * string is returned unchanged.
	 */
	public static String MD5(String string) {
        byte[] hash;
        MessageDigest messageDigest;
        try {
        	messageDigest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            return string;
        }
        hash = messageDigest.digest(string.getBytes(StandardCharsets.UTF_8));
        StringBuffer hex = new StringBuffer();
        for (int i = 0; i < hash.length; i++) {
            // 0xFF & hash[i] maps the signed byte to 0..255, e.g. byte -1 gives 255, printed as
            // ff; values below 0x10 get a leading zero, so 0x0A becomes 0a rather than a.
            if ((0xFF & hash[i]) < 0x10) {
                hex.append("0" + Integer.toHexString((0xFF & hash[i])));
            } else {
                hex.append(Integer.toHexString(0xFF & hash[i]));
            }
        }
        return hex.toString().toLowerCase();
    }
	
	public String getAdverticeID() {
		return m_adverticeID;
	}
	
	/**
	 * Returns an empty key and logs an error; a subclass supplies the base64 key that startIAB
	 * passes to IabHelper.
	 */
	public String getIABPublicKey() {
		DebugUtil.TraceError("IAB", "MainActivity.getIABPublicKey, should override in CustomMainActivity");
		return "";	//return your public key string base64
	}
	
	/**
	 * Creates the helper and starts setup; on success it waits 16 seconds, then queries inventory,
	 * whose result reaches m_gotInventoryListener and then onGetIABInventory.
	 */
	public void startIAB() {
		//应用首次启动的时候就连接Google服务，并查询用户是否有未处理的订单
		DebugUtil.LogDebug("IAB", "startIAB ");
		m_iabHelper = new IabHelper(this, getIABPublicKey());		
		m_iabHelper.enableDebugLogging(true);
				
		m_iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
						                
                if (!result.isSuccess()) {
                	DebugUtil.LogDebug("IAB", "Problem setting up In-app Billing:" + result.getMessage());                	
                } else {
                	DebugUtil.LogDebug("IAB", "set up In-app Billing success:" + result.getMessage());
                	Runnable r = new Runnable()  {  
                        @Override  
                        public void run() {  
                        	try {
                        		m_iabHelper.queryInventoryAsync(m_gotInventoryListener);                                                
                            } catch (Exception e) {
                            	DebugUtil.TraceError("IAB", "queryInventoryAsync exception");
                            }
                        }  
                    };  
                    // The new Handler binds to the looper of the thread running the setup
                    // callback, so the query runs there after the delay.
                    Handler handler = new Handler();  
                    handler.postDelayed(r, 1000 * 16);  	//delay 16 seconds to check
                }                       
		    }
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {	
		// Set before super.onCreate so that anything reached during base creation, and the GAID
		// task, can find the activity through getInstance.
		m_instance = this;
		
		super.onCreate(savedInstanceState);		
		
		//获取设备的gaid
		try {
			// AsyncTask.execute must be called from the main thread; a failure to start is logged
			// and leaves the ID empty.
			new GetGAIDTask().execute();
		} catch (Exception e) {
			DebugUtil.TraceError("AD", "GetGAIDTask exception:" + e.toString());
		}
	}
	
	/**
	 * Request code 101 tags this flow so handleActivityResult can match the returning result; the
	 * developer payload is empty, and the outcome arrives at m_purchaseFinishedListener.
	 */
	public void buyIAPProduct(String productID) {	//这个函数仅仅只是填单，具体逻辑在mainactivity处理
		DebugUtil.LogDebug("IAB", "buyIAPProduct " + productID);
		if (m_iabHelper != null) {
			String payload = "";
			try {
				m_iabHelper.launchPurchaseFlow(this, productID, 101, m_purchaseFinishedListener, payload);						
			} catch (Exception e) {
				DebugUtil.TraceError("IAB", "launchPurchaseFlow exception.");
			}            
        }
	}	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The helper gets the first look at every result; results it does not claim, or all
		// results when billing was never started, go to the base class.
		if (m_iabHelper == null || !m_iabHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	public String getAppShortName() {
		return "should override in CustomMainActivity";
	}	
	public String getChooseBroswerTip() {
		return "should override in CustomMainActivity";
	}
	
	//begin for ad
	public void showInterstitialAD() {
		
	}
	
	public void showRewardVideo() {
		
	}
	
	//end for ad
	
	public void doHandleBackPressed() {
        // Calls Activity's own onBackPressed, skipping any override of it in this class hierarchy.
        super.onBackPressed();
    }
	
	/**
	 * Logs the outcome of a consumeAsync started by consumePurchaseProduct, returning early if the
	 * helper is already disposed.
	 */
	IabHelper.OnConsumeFinishedListener m_consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
        	DebugUtil.LogDebug("IAB", "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (m_iabHelper == null) {
            	return;
            }

            if (result.isSuccess()) {
            	DebugUtil.LogDebug("IAB", "Consume success");
            }
            else {
            	DebugUtil.TraceError("IAB", "Error while consuming: " + result);
            }
        }
    };	
		
	
	/**
	 * Receives the delayed query from startIAB; failures are only logged, and successes pass the
	 * inventory to onGetIABInventory for a subclass to act on.
	 */
	IabHelper.QueryInventoryFinishedListener m_gotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                DebugUtil.TraceError("IAB", "Error query inventory: " + result);
            }
            else {
            	DebugUtil.LogDebug("IAB", "query inventory success");
            	onGetIABInventory(inventory);
            }
        }
    };	
    
    public void onGetIABInventory(Inventory inventory) {
    	DebugUtil.TraceError("IAB", "MainActivity:onGetIABInventory should override this function");
    }

    public void onBuyIABProductSuccess(Purchase purchase) {
    	DebugUtil.TraceError("IAB", "MainActivity:onBuyIABProductSuccess should override this function");
    }
    
    /**
     * Only a successful result whose payload passes verifyDeveloperPayload reaches
     * onBuyIABProductSuccess; this listener does not consume the purchase, which
     * consumePurchaseProduct does separately.
     */
    IabHelper.OnIabPurchaseFinishedListener m_purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        	DebugUtil.LogDebug("IAB", "Purchase finished: " + result + ", purchase: " + purchase);
        	
        	if (m_iabHelper == null) {
        		return;
        	}
        	
            if (result.isFailure()) {
            	DebugUtil.TraceError("IAB", "Error purchasing: " + result);            	
            	return;
            }
            if (!verifyDeveloperPayload(purchase)) {
            	DebugUtil.TraceError("IAB", "Error purchasing. Authenticity verification failed.");
                return;
            }

            DebugUtil.LogDebug("IAB", "Purchase successful.");
            onBuyIABProductSuccess(purchase);      
        }
    };

    /**
     * Returns true for any purchase, so every successful result is passed on.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        return true;
    }
	
	/**
	 * Implemented in the native library loaded above; it receives the asset manager, the document
	 * path and the language code.
	 */
	private static native void setAssetManager(AssetManager assetManager, String docPath, String lang);
	
	/**
	 * Returns the default locale's language code in lower case, e.g. en, which postCreate passes
	 * to native code.
	 */
	public String getCurrentLanguage() {
		Locale locale = Locale.getDefault(); 
	    String language = locale.getLanguage();
	    DebugUtil.TraceError("FUCK", "fuck lang " + language);
	    return language.toLowerCase();
	}
	
	
	/**
	 * m_gameLayout must already be set, because initUtils sets its background; initUtils runs
	 * before setAssetManager, and checkNewBuild runs last.
	 */
	public void postCreate() {
				initUtils();
				
				AssetManager assetMgr = getAssets();
				 
		        String documentPath = GameUtils.getDocPath();
		        setAssetManager(assetMgr, documentPath, getCurrentLanguage());  
		        DebugUtil.LogDebug("IO", "setAssetManager over");
		        
		        GameUtils.checkNewBuild();
	}
	
	
	
	
	private void initUtils() {
		GameUtils.init();
        AudioEngine.init();   	       
        GL2JNILib.createView();   
        // Routes the hardware volume keys to music volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        enableHardwareAcceleration();
        
        // Opaque black: alpha FF with zero red, green and blue.
        m_gameLayout.setBackgroundColor(0xFF000000);
                
        System.gc();
	}
	
	private void enableHardwareAcceleration() {
		// The flag is read by reflection; -1 marks that it was not found, and in that case the
		// window flags are left unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// windowManager layout flags
			int FLAG_HARDWARE_ACCELERATED = -1;

			try {
				Field field = WindowManager.LayoutParams.class
						.getField("FLAG_HARDWARE_ACCELERATED");
				FLAG_HARDWARE_ACCELERATED = field.getInt(null);
			} catch (Exception e) {
				DebugUtil.TraceError("MainActivity", "enableHardwareAcceleration exception");
			}

			// get window, so we can enable hardware acceleration
			if (FLAG_HARDWARE_ACCELERATED != -1) {
				getWindow().setFlags(FLAG_HARDWARE_ACCELERATED,
						FLAG_HARDWARE_ACCELERATED);
			}
		}
	}
	public CustomRelativeLayout getGameLayout() { return m_gameLayout; }
	
	@Override protected void onRestart() {        
        super.onRestart();
    }
	
	/**
	 * GameUtils.onResume is skipped while m_glView is still null, as on a first start before the
	 * view is assigned.
	 */
	@Override public void onStart() {
        if (m_glView != null) {
        	GameUtils.onResume();
        }
        super.onStart();
    }

	@Override protected void onResume() {
		
		DebugUtil.LogDebug("TFF", "onResume");
		
		// onWindowFocusChanged also calls doEnterForeground, so the GL view can receive onResume
		// twice when the activity returns.
		doEnterForeground();
		AudioEngine.resumeAllSounds();
        super.onResume();
    }
	
	@Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        
        if (m_glView != null) {
        	if (hasFocus) {
        		doEnterForeground();	
        	}        	
        }
    }
	
	private void doEnterForeground() {		
		if (m_glView != null) {
			m_glView.onResume();			
		}
	}

    @Override protected void onPause() {

		DebugUtil.LogDebug("TFF", "onPause");
		
        // Each pause step has its own try, so a failure in audio still lets the GL view pause and
        // super.onPause always runs.
        if (m_glView != null) {
        	try {
        		AudioEngine.pauseAllSounds();
        	} catch (Exception e) {
        		DebugUtil.TraceError("MainActivity", "pause exception");
        	}
        	
        	try {
        		m_glView.onPause();
        	} catch (Exception e) {
        		DebugUtil.TraceError("MainActivity", "m_glView.onPause exception");
        	}
        	
        }       
        
        super.onPause();        
    }
	
    /**
     * Pairs with GameUtils.onResume in onStart, so the game-level pause follows the stop and start
     * lifecycle rather than pause and resume.
     */
    @Override public void onStop() {    	
    	try {
    		GameUtils.onPause();		
    	} catch(Exception e) {
    		DebugUtil.TraceError("MainActivity", "onStop exception");
    	}			
		
		super.onStop();
    }

    @Override protected void onDestroy() {		
		// releaseData runs before super.onDestroy, while the window and views still exist; billing
		// is disposed afterwards.
		releaseData();
	
	    super.onDestroy();
				
		if (m_iabHelper != null) {
			try {
				m_iabHelper.dispose();
			} catch (Exception e) {
				DebugUtil.TraceError("IAB", "dispose exception.");
			}    		
			m_iabHelper = null;
	    }
		
		try {
			// Runs last, after billing has been disposed; a failure is only logged.
			GameUtils.killSelf();			
		} catch (Exception e) {
			DebugUtil.TraceError("MainActivity", "killSelf exception");
		}
    }
    
    private void releaseData() {
		
		try {
			AudioEngine.purge();
		} catch (Exception e) {
			DebugUtil.TraceError("MainActivity", "AudioEngine.purge exception");
		}
		
		try {
			GameUtils.purge();   
		} catch (Exception e) {
			DebugUtil.TraceError("MainActivity", "GameUtils.purge exception");
		}					
    	
		// Clearing the static reference means getInstance returns null from here on.
		m_instance = null;
		
		m_glView = null;
		m_gameLayout = null;
		
		try {
			// Takes the first child of the decor view as the content root and empties it; a cast
			// or null failure is logged instead of stopping teardown.
			ViewGroup vg = ((ViewGroup) ((ViewGroup) this.getWindow().getDecorView()).getChildAt(0));
			vg.destroyDrawingCache();
			vg.removeAllViews();
		} catch (Exception e) {
			DebugUtil.TraceError("MainActivity", "releaseData rootView exception");
		}
		
		System.gc();
	}
	
    /**
     * pur must not be null, since its SKU is read before the helper check; the asynchronous
     * consume reports to m_consumeFinishedListener.
     */
    public void consumePurchaseProduct(Purchase pur) {
    	DebugUtil.LogDebug("IAB", "consumePurchaseProduct " + pur.getSku());
    	if (m_iabHelper != null) {
    		try {
    			m_iabHelper.consumeAsync(pur, m_consumeFinishedListener);    			
    		} catch (Exception e) {
    			DebugUtil.TraceError("IAB", "consumeAsync exception.");
    		}    		
        }
    }
    
}
