/*
 * Provides the default SdkInterface, used when no other class is configured. The identity getters
 * return device identifiers from the OAID library registered in init. Login and sharing go through
 * the WeChat open SDK once registerWxData has created its api object, and most account, payment
 * and lifecycle hooks do nothing. The game therefore has to call registerWxData before login or
 * any sendMsg share.
 */
package com.zaltanix.comsdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.github.gzuliyujiang.oaid.DeviceIdentifier;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.HashMap;

public class UnitySdk implements SdkInterface
{
    
    @Override
    public boolean hasAccountSystem()
    {
        return true;
    }
    
    @Override
    public void init()
    {
        Log.i("com.zaltanix.comsdk", "init called");
        // Registers the application with DeviceIdentifier before the identifier getters below are
        // used.
        DeviceIdentifier.register(SdkManager.instance().getActivity().getApplication());
    }
    
	@Override
	public void setUserInfo() {}

    @Override
    public void login()
    {
        // Without registerWxData the WeChat api is null, so login does nothing and sends no
        // callback.
        if (api == null) {
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        //授权读取用户信息
        req.scope = "snsapi_userinfo";
        //自定义信息
        req.state = "wechat_sdk_idiom";
        api.sendReq(req);
    }
    
    @Override
    public void logout() {}
    
    @Override
    public void switchUser() {}
    
    @Override
    public void quitGame()
    {
        // Always answers the quit request with the failure code "1" through Unity's quit callback.
        UnityPipe.onSdkQuitCallBack(UnityPipe.FAILD_CODE);
    }
    
    @Override
    public void contactCustomService()
    {
    }
    
    @Override
    public void pay(String iapID, String productName, String price, String orderID) {}
    
    @Override
    public void showMenu()
    {
        // Launches the WeChat app and shows, in a long toast, whether the launch call returned
        // true or false.
        Toast.makeText(SdkManager.instance().getActivity(),
                "launch result = " + api.openWXApp(), Toast.LENGTH_LONG
        ).show();
    }
    
    @Override
    public void hideMenu() {}
    
    @Override
    public int getLogicId()
    {
        // Fixed values: logic id 1 here and channel id 999 below.
        return 1;
    }
    
    @Override
    public int getChannelId()
    {
        return 999;
    }
    
    @Override
    public int getCurrencyCode()
    {
        return UnityPipe.CN;
    }
	
	@Override
	public String getUserID()
	{
		// Each identity getter returns a device identifier looked up on the current activity
		// rather than an account value: the GUID here, then the OAID, Android ID and IMEI.
		return DeviceIdentifier.getGUID(SdkManager.instance().getActivity());
	}
	@Override
	public String getSessionID()
	{
		return DeviceIdentifier.getOAID(SdkManager.instance().getActivity());
	}
	@Override
	public String getGameID()
	{
		return DeviceIdentifier.getAndroidID(SdkManager.instance().getActivity());
	}
	@Override
	public String getGameCode()
	{
		return DeviceIdentifier.getIMEI(SdkManager.instance().getActivity());
	}
    
    @Override
    public String getLoginType()
    {
        return "";
    }


    @Override
    public void setLanguage(int lan)
    {
    }
    
    @Override
    public void track(String iapID, HashMap<String, String> parameters) {}


    /*  wechat */

    private static final int THUMB_SIZE = 150;
	public void registerWxData(String wxappId)
    {
        // Stores the id in Constants.APP_ID so the broadcast receiver below re-registers with the
        // same value.
        Constants.APP_ID = wxappId;
        api = WXAPIFactory.createWXAPI(SdkManager.instance().getActivity(), Constants.APP_ID,false);
        api.registerApp(wxappId);
        Activity curActivity = SdkManager.instance().getActivity();
        // Re-registers the app id whenever the WeChat refresh broadcast arrives; each call to this
        // method adds one more receiver on the activity.
        curActivity.registerReceiver(
        new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent)
            {
                // 将该app注册到微信
                api.registerApp(Constants.APP_ID);
            }
        },
        new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")
        );
    }

    /**
     * Dispatches on msgId. 101 shares val as text to a chat, 104 shares the same text to the
     * timeline, 102 shares an image whose file path is val, and 103 shares a webpage built from a
     * "title|description|url" string. Any other id does nothing.
     */
    public void sendMsg(int msgId, String val)
    {
        if (msgId == 101 || msgId == 104)
        {
            WXTextObject textObj = new WXTextObject();
            textObj.text = val;
    
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = textObj;
            msg.description = val;
    
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("text");
            req.message = msg;
            // Chat is the default scene; only 104 switches to the timeline.
            req.scene = SendMessageToWX.Req.WXSceneSession;
            if (msgId == 104)
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            api.sendReq(req);
        }
        else if (msgId == 102)
        {
            String filePath = val;
            File file = new File(filePath);
            // A missing file only shows its path in a toast and sends nothing.
            if (!file.exists())
            {
                Toast.makeText(SdkManager.instance().getActivity(), " path = " + filePath, Toast.LENGTH_LONG).show();
                return;
            }
    
            WXImageObject imgObj = new WXImageObject();
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;

            // Both results are discarded, so the image is always shared from its original path.
            if (checkVersionValid()) {
                checkAndroidNotBelowR();
            }
            imgObj.setImagePath(filePath);
    
            Bitmap bmp = BitmapFactory.decodeFile(filePath);
            // The preview is squeezed to 150 by 150 pixels with filtering, whatever the source
            // aspect ratio; a file that exists but cannot be decoded gives a null bitmap, and this
            // call throws.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
            // The full-size bitmap is freed once the thumbnail exists; the image itself is sent by
            // path.
            bmp.recycle();
            msg.thumbData = Util.bmpToByteArray(thumbBmp, true);
    
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;
            api.sendReq(req);
        }
        else if (msgId == 103)
        {
            // 初始化分享类消息
            String[] arrStrs = val.split("\\|");
            WXWebpageObject webpage = new WXWebpageObject();
            // split takes a regex, so the bar is escaped; "A|B|C" gives title A, description B and
            // url C. Fewer than three parts throw ArrayIndexOutOfBoundsException, and that
            // includes "A|B|", whose trailing empty part is dropped.
            webpage.webpageUrl = arrStrs[2];
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = arrStrs[0];
            msg.description = arrStrs[1];

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;
            api.sendReq(req);
        }
    
        return;
    }

    //检查微信支持的API版本不低于0x27000D00
    public boolean checkVersionValid() {
        return api.getWXAppSupportAPI() >= 0x27000D00;
    }
    
    //检查安卓版本不低于30
    public boolean checkAndroidNotBelowR() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
    }
    
    private String buildTransaction(final String type)
    {
        // Tags each request with its type and the current millisecond, so "text" at 12345 ms
        // becomes "text12345"; two requests of the same type within one millisecond get the same
        // tag.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

	@Override
	public void onNewIntent(Intent intent) {}

	@Override
	public void onStart() {	}
	
	@Override
	public void onRestart() {	}	

	@Override
	public void onStop() {	}

	@Override
	public void onCreate(Bundle savedInstanceState) {	}

	@Override
	public void onDestroy() {	}
	
	@Override
	public int checkPermission(String permission, int pid, int uid) {
		// Returns 0, which equals PackageManager.PERMISSION_GRANTED; SdkActivity ignores this
		// value anyway.
		return 0;
	}
	@Override
	public void onPause() {
	}
	@Override
	public void onResume() {
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	public Context attachBaseContext(Context base) {
		return base;
	}
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	}
	private IWXAPI api;
}
