/*
 * Hosts the Unity player and relays each Android lifecycle, permission, intent and focus callback
 * to the SdkManager singleton, always after the superclass has handled it. onCreate must
 * initialise the manager before any other relay runs, because every relayed call goes to the SDK
 * implementation that init creates.
 */
package com.zaltanix.comsdk;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.unity3d.player.UnityPlayerActivity;

public class SdkActivity extends UnityPlayerActivity {
	protected void onCreate(Bundle savedInstanceState) {
		SdkManager.writeLog("SdkActivity onCreate");
		super.onCreate(savedInstanceState);
		// super.onCreate has to run first, because UnityPlayerActivity builds mUnityPlayer there
		// and init needs it along with the current activity.
		SdkManager.instance().init(mUnityPlayer);
		// Relayed only after init, so the implementation exists; the saved-state bundle passes
		// through unchanged and is null on a fresh start.
		SdkManager.instance().onCreate(savedInstanceState);
	}
	@Override 
	public void onBackPressed() { 
		super.onBackPressed();
		SdkManager.instance().onBackPressed();
	} 
	@Override
	protected void onStart() {
		super.onStart();
		SdkManager.instance().onStart();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		SdkManager.instance().onRestart();
	}
	@Override
	protected void onPause() {
		super.onPause();
		SdkManager.instance().onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		SdkManager.instance().onResume();
	}
	@Override
	protected void onStop() {
		super.onStop();
		SdkManager.instance().onStop();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SdkManager.instance().onDestroy();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		SdkManager.instance().onActivityResult( requestCode, resultCode, data);
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		SdkManager.instance().onNewIntent(intent);
	}
	@Override
	public int checkPermission(String permission, int pid, int uid) {
		// The SDK's answer is discarded, so the activity always reports what the framework
		// decides.
		SdkManager.instance().checkPermission(permission, pid, uid);
		return super.checkPermission(permission, pid, uid);
	}
	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		SdkManager.instance().onConfigurationChanged(newConfig);
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		SdkManager.instance().onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	public void attachBaseContext(Context newBase){
		super.attachBaseContext(newBase);
		// Only logs: this runs before onCreate, so the manager has no implementation yet and
		// forwarding to it would fail.
		SdkManager.writeLog("SdkActivity attachBaseContext 1");
	}
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		SdkManager.instance().onWindowFocusChanged(hasFocus);
	} 
}
