package com.g5e;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;

import com.g5e.jk.JkSdkBridge;

import org.fmod.FMOD;

public class MainActivity extends KDNativeActivity {

	/**
	 * Returns "" when the "submod" meta-data key is absent or the package lookup fails.
	 */
	public static String getSubPlatform(Context context) {
		String subPlatform = "";

		try {
			Bundle info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
			if(info != null) {
				subPlatform = info.getString("submod", "");
			}
		} catch (PackageManager.NameNotFoundException e) {

		}

		return subPlatform;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Try to consume the key event using the JK SDK.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			if (JkSdkBridge.onKeyDown(this, event.getKeyCode(), event)) {
				return true;
			}
		}
		
		// JK SDK did not consume the key event. Let default/native logic handle it.
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The bridge sees activity results before the superclass. Every other callback here runs
		// super first.
		JkSdkBridge.onActivityResult(this, requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both FMOD libraries are loaded before the superclass starts and before FMOD.init uses
        // them.
        System.loadLibrary("fmod");
        System.loadLibrary("fmodstudio");

        super.onCreate(savedInstanceState);

        // This native call is made after super.onCreate, and before ads and the bridge are set up.
        setSubPlatform(getSubPlatform(this));

        FMOD.init(this);

    	Ads.Create( this );
    	JkSdkBridge.onCreate(this, savedInstanceState);
	}
	
	@Override
    protected void onDestroy() {
        // FMOD is closed and the bridge notified before the superclass tears down (it may end the process).
        FMOD.close();
		JkSdkBridge.onDestroy(this);
        
        super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Try to consume the key event using the JK SDK.
		if (JkSdkBridge.onKeyDown(this, keyCode, event)) {
			return true;
		}
		
		// JK SDK did not consume the key event. Let default/native logic handle it.
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		JkSdkBridge.onNewIntent(this, intent);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		JkSdkBridge.onPause(this);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		JkSdkBridge.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		JkSdkBridge.onRestart(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		JkSdkBridge.onResume(this);
	}

	@Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
		JkSdkBridge.onSaveInstanceState(this, outState);
    }
    
	@Override
	protected void onStart() {
		super.onStart();
		JkSdkBridge.onStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		JkSdkBridge.onStop(this);
	}

    public static native void setSubPlatform(String subPlatform);

}
