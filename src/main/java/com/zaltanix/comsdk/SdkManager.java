/*
 * Selects, builds and fronts a single platform SDK implementation for the Unity game and the host
 * activity. init takes the Unity player and the current activity, reads an implementation class
 * name from the application's meta-data, constructs that class by reflection, and falls back to
 * UnitySdk when that fails. After that, every public call passes straight to that one
 * implementation. The manager also keeps the last player info sent from the game, which
 * implementations can read back. init has to run before any other call, because until then the
 * implementation field is null.
 */
package com.zaltanix.comsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Constructor;
import java.util.HashMap;

public final class SdkManager
{
	/**
	 * Created lazily by instance(); one manager serves the whole process.
	 */
	private static SdkManager s_instance = null;
	/**
	 * Created on the first setUserInfo call and then reused, so later calls overwrite its fields
	 * in place.
	 */
	private PlayerInfo        m_playerInfo = null;
	private UnityPlayer       m_unityPlayer;
	private Activity          m_activity;
	/**
	 * Null until init runs; it is set once and never replaced afterwards.
	 */
	private SdkInterface      m_sdkInterface;
	
	static final String SDKTAG = "T7COMSDK";
	
	public PlayerInfo getPlayerInfo() { return m_playerInfo; }
	public static void writeLog(String message)
	{
		Log.d(SDKTAG, message);
    }
	
	private SdkInterface createSdkInstance()
	{
		// Meta-data key that names the implementation class; when the key is absent or unreadable
		// the lookup returns null and UnitySdk is used.
		String className = getStrFromMetaData("sdk.class.name");
		if (className == null) className = "com.zaltanix.comsdk.UnitySdk";
		
		try
		{
			Class<?> cls = Class.forName(className);
			Constructor<?> c = cls.getConstructor();
			// The class needs a public no-argument constructor and must implement SdkInterface; a
			// missing class, a missing constructor or a failed cast all land in the catch below.
			m_sdkInterface = (SdkInterface)c.newInstance();
		} 
		catch (Exception e) 
		{
			Log.e("comsdk", "Construct class failed:" + className + " e:" + e.getMessage());
			// The fallback keeps the manager usable whatever went wrong, so callers never see a
			// null implementation.
			m_sdkInterface = new UnitySdk();
		}
		writeLog("createSdkInstance " + className + " " + m_sdkInterface);
		return m_sdkInterface;
	}
	
	/**
	 * Reads one string from the application's manifest meta-data. It returns null when the key is
	 * missing or when any exception occurs, including when the application has no meta-data bundle
	 * at all. m_activity must already be set.
	 */
	public String getStrFromMetaData(String keyName)
	{
		String strVal = null;  
        try 
        {  
            final ApplicationInfo appInfo = m_activity.getPackageManager().getApplicationInfo(m_activity.getPackageName(),
                    PackageManager.GET_META_DATA);
            
            strVal = appInfo.metaData.getString(keyName);
        } 
        catch (Exception ex) 
        {
            Log.e("comsdk", "the key not find:" + keyName + " exception:" + ex.toString());
        }
		return strVal;
	}
	public static SdkManager instance()
	{
		if (s_instance == null)
			s_instance = new SdkManager();
		return s_instance;
	}
	public UnityPlayer getUnityPlayer() { return m_unityPlayer; }
	public Activity    getActivity()    { return m_activity;    }
	
	public void init(UnityPlayer unityPlayer)
	{
		// Repeat calls, such as from a recreated activity, keep the first implementation, player
		// and activity.
		if (m_sdkInterface != null) return;

		m_unityPlayer = unityPlayer;
		// Must be set before createSdkInstance, which reads the meta-data through this activity.
		m_activity    = UnityPlayer.currentActivity;
		m_sdkInterface = createSdkInstance();

		m_sdkInterface.init();
	}
	
	/**
	 * Expects at least twelve entries in an order that differs from PlayerInfo's field order:
	 * serverId, serverName, userName, roleId, vip, money, userInfoType, level, coin, createTime,
	 * guildId, guildName. Fewer entries throw ArrayIndexOutOfBoundsException before the
	 * implementation is told.
	 */
	public void setUserInfo(String[] infos)
	{
		if (m_playerInfo == null)
			m_playerInfo = new PlayerInfo();
		
		m_playerInfo.serverId    = infos[0];
		m_playerInfo.serverName  = infos[1];
		m_playerInfo.userName    = infos[2];
		m_playerInfo.roleId      = infos[3];
		m_playerInfo.vip         = infos[4];
		m_playerInfo.money       = infos[5];
		m_playerInfo.userInfoType= infos[6];
		m_playerInfo.level       = infos[7];
		m_playerInfo.coin        = infos[8];
		m_playerInfo.createTime  = infos[9];
		m_playerInfo.guildId     = infos[10];
		m_playerInfo.guildName   = infos[11];
		// The implementation is notified only after every field is filled, so it sees a complete
		// record.
		m_sdkInterface.setUserInfo();
	}
	
	public void sendMsg(int msgId, String val)
	{
		m_sdkInterface.sendMsg(msgId, val);
	}
	
	public void showMenu(boolean visible)
	{
		if (visible){
			m_sdkInterface.showMenu();
		}else{
			m_sdkInterface.hideMenu();
		}
	}

	public void quitGame()
	{
		m_sdkInterface.quitGame();
	}
	
	public void switchUser()
	{
		m_sdkInterface.switchUser();
	}
	
	public void contactCustomService()
	{
		m_sdkInterface.contactCustomService();
	}
	
	public void setLanguage(int lan)
	{
		m_sdkInterface.setLanguage(lan);
	}
	
	public void track(String iapID, HashMap<String, String> parameters)
	{
		m_sdkInterface.track(iapID, parameters);
	}
	
	public boolean hasAccountSystem()
	{
		return m_sdkInterface.hasAccountSystem();
	}
	
	public void login()
	{
		m_sdkInterface.login();
	}
	
	public void logout()
	{
		m_sdkInterface.logout();
	}
	
	
	public void pay(String iapID, String productName, String price, String orderID)
	{
		m_sdkInterface.pay(iapID, productName, price, orderID);
	}


	public int getChannelID()
	{
		return m_sdkInterface.getChannelId();
	}
	
	public int getLogicID()
	{
		return m_sdkInterface.getLogicId();
	}

	public int getCurrencyCode()
	{
		return m_sdkInterface.getCurrencyCode();
	}

	public String getUserID()
	{
		return m_sdkInterface.getUserID();
	}
	
	public String getSessionID()
	{
		return m_sdkInterface.getSessionID();
	}
	
	public String getGameID()
	{
		return m_sdkInterface.getGameID();
	}
	
	public String getGameCode()
	{
		return m_sdkInterface.getGameCode();
	}

	public String getLoginType()
	{
		return m_sdkInterface.getLoginType();
	}

	public void registerWxData(String appId)
	{
		m_sdkInterface.registerWxData(appId);
	}

	public void onCreate(Bundle savedInstanceState)
	{
		m_sdkInterface.onCreate(savedInstanceState);
	}

	public void onStart()
	{
		m_sdkInterface.onStart();
	}

	public void onBackPressed()
	{
		m_sdkInterface.onBackPressed();
	}

	public void onRestart()
	{
		m_sdkInterface.onRestart();
	}

	public void onPause()
	{
		m_sdkInterface.onPause();
	}

	public void onResume()
	{
		m_sdkInterface.onResume();
	}

	public void onStop()
	{
		m_sdkInterface.onStop();
	}

	public void onDestroy()
	{
		m_sdkInterface.onDestroy();
	}

	public void onNewIntent(Intent intent)
	{
		m_sdkInterface.onNewIntent(intent);
	}

	/**
	 * Queries the default display's refresh rate on every call and returns it as text; a rate of
	 * 60 gives "60.0".
	 */
	public String getDisplayFrameRate()
	{
		// 创建管理者
		WindowManager wm = (WindowManager) m_activity.getSystemService(Context.WINDOW_SERVICE);
		// 获取屏幕信息的类
		Display display = wm.getDefaultDisplay();
		// 获取屏幕刷新率

		float rate = display.getRefreshRate();
		return Float.toString(rate);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		m_sdkInterface.onActivityResult(requestCode, resultCode, data);
	}

	public int checkPermission(String permission, int pid, int uid)
	{
		// Passes the implementation's own answer back, unlike SdkActivity, which ignores it.
		return m_sdkInterface.checkPermission(permission, pid, uid);
	}

	public void onConfigurationChanged(Configuration newConfig)
	{
		m_sdkInterface.onConfigurationChanged(newConfig);
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		m_sdkInterface.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public void onSaveInstanceState(Bundle outState)
	{
		m_sdkInterface.onSaveInstanceState(outState);
	}

	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		m_sdkInterface.onRestoreInstanceState(savedInstanceState);
	}

	public Context attachBaseContext(Context base)
	{
		return m_sdkInterface.attachBaseContext(base);
	}
	public void onWindowFocusChanged(boolean hasFocus) {
		m_sdkInterface.onWindowFocusChanged(hasFocus);
	}
}
