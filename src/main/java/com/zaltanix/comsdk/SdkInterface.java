/*
 * Defines what a platform SDK implementation must supply to SdkManager: account, payment, sharing
 * and tracking actions, fixed identifiers, and one hook for each activity callback the manager
 * relays. SdkManager builds one implementation by reflection and reaches it through these methods
 * only.
 */
package com.zaltanix.comsdk;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.HashMap;

public interface SdkInterface
{
	/**
	 * Called once, by SdkManager.init, right after construction and before any other method.
	 */
	void init();
	/**
	 * Takes no arguments; the data SdkManager has just stored is available from
	 * SdkManager.getPlayerInfo.
	 */
	void setUserInfo();
	void login();
	void logout();//登出
	void switchUser();//切换帐号
	void quitGame();//退出游戏
	void contactCustomService();//联系客服
	void pay(String iapID, String productName, String price, String orderID);
	void showMenu();//显示悬浮窗
	void hideMenu();//隐藏悬浮窗
	int getLogicId();
	int getChannelId();
	int getCurrencyCode();
	String getUserID();
	String getSessionID();
	String getGameID();
	String getGameCode();
	String getLoginType();
	boolean hasAccountSystem();//是否有账号系统
	void setLanguage(int lan);//设置SDK语言
	void track(String iapID, HashMap<String, String> parameters);//Tracking
	void registerWxData(String wxAppId);
	void sendMsg(int msgId, String val);

	void onCreate(Bundle bundle);
	void onStart();
	void onBackPressed();
	void onRestart();
	void onPause();
	void onResume();
	void onStop();
	void onDestroy();
	void onActivityResult(int requestCode, int resultCode, Intent intent);
	void onNewIntent(Intent intent);
	int checkPermission(String permission, int pid, int uid);
	void onConfigurationChanged(Configuration newConfig);
	void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
	void onSaveInstanceState(Bundle outState);
	void onRestoreInstanceState(Bundle savedInstanceState);
	Context attachBaseContext(Context base);
	void onWindowFocusChanged(boolean hasFocus);
}
