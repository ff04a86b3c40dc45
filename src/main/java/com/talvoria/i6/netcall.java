/*
 * Hosts the app's Cordova web view, starts JPush and Baidu push, and shows a guide screen whenever
 * the stored version code differs from the installed one; otherwise it loads the start page.
 * Lifecycle callbacks forward to JPush and set a shared State flag to 1 on resume and -1 on pause.
 * On stop or destroy, a background thread asks the server to close the current user's session and
 * records a key when the server answers "0".
 */
package com.talvoria.i6;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import cn.jpush.android.api.JPushInterface;

import com.baidu.android.pushservice.PushManager;
import com.talvoria.cordova.server.Server;
import com.talvoria.guide.GuideActivity;

import java.util.Date;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.JSConfigInfo;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class netcall extends CordovaActivity {
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		//为了方便webview调试 android版本不低于4.4
		if(Build.VERSION.SDK_INT >=19){
			// Debugging is enabled only for debuggable builds on API 19+, the first level that has
			// setWebContentsDebuggingEnabled.
			if(0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE)) { 
			    WebView.setWebContentsDebuggingEnabled(true);  
			}
		}
		
		super.onCreate(savedInstanceState);
		// init sets up the Cordova web view that the loadUrl calls below use.
		super.init();
		
		//jpush初始化
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);
		
		//baidu推送
		if (!hasBind(getApplicationContext())) {
            // Baidu push starts only while bind_flag is not "ok"; the api key comes from manifest
            // meta-data and may be null.
            PushManager.startWork(getApplicationContext(),
                    0, 
                    getMetaValue(this, "api_key"));
        }
		
		//版本号变化时先显示引导页
		SharedPreferences sp=getSharedPreferences("sharedXML", Activity.MODE_PRIVATE);
		// The empty default never equals a version code, so a first launch always shows the guide.
		String savedVersion =sp.getString("version", "");
		try {  
		PackageManager manager = this.getPackageManager();  
	    PackageInfo pinfo = manager.getPackageInfo("com.talvoria.i6",PackageManager.GET_CONFIGURATIONS);
		// Example: stored "12" with versionCode 12 loads the start page; with versionCode 13 it
		// stores "13" and opens the guide.
		if(savedVersion.equals(String.valueOf(pinfo.versionCode)))
		{  
			// Appending the current milliseconds gives each load a distinct URL.
			super.loadUrl(Config.getStartUrl() + "?time=" + new Date().getTime());
		}else{
			SharedPreferences.Editor editor=sp.edit();
 
			editor.putString("version",String.valueOf(pinfo.versionCode) );
			// commit writes synchronously, so the guide appears once per version code.
			editor.commit();  
		    
			Intent intent =new Intent();
			intent.setClass(netcall.this, GuideActivity.class);
			// Request code 1 is the one checked in onActivityResult.
			startActivityForResult(intent, 1);
		}
		
		} catch (PackageManager.NameNotFoundException e) {
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode,int resultCode,Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// 获取从GuideActivity传过来主页
		if (requestCode == 1 && resultCode == Activity.RESULT_OK)
		{
			String sz=intent.getStringExtra("status");
			// The start page loads only for RESULT_OK with status "guide"; any other result leaves
			// nothing loaded.
			if ("guide".equals(sz))
			{
				super.loadUrl(Config.getStartUrl() + "?time=" + new Date().getTime());
			}
		}
	}

	@Override
	protected void onResume() {
		JPushInterface.onResume(this);
		
		State.getInstance().setFlag(1);
		
		// A pending crop intent leaves otherActivityRunning unchanged; any other intent, or none,
		// clears it. tmpIntent is then reset so this applies once.
		if(tmpIntent != null){
			if(!("com.android.camera.action.CROP".equals(tmpIntent.getAction()))){
				appView.otherActivityRunning = false;
			}
			tmpIntent = null;
		}else{
			appView.otherActivityRunning = false;
		}
		
		super.onResume();
	}
	
	@Override
	public void onPause()
	{
		JPushInterface.onPause(this);
		
		State.getInstance().setFlag(-1);
		
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Leaving for another flagged activity keeps the session open.
		if(!appView.otherActivityRunning){
			closedNCSession();
		}
		super.onStop();
	}

	@Override
	public void onDestroy(){
		closedNCSession();
		super.onDestroy();
	}

	/**
	 * 安卓主动断开session
	 */
	private void closedNCSession() {
		final String url = Server.getServerURL();
		final String userId = Server.getUserID();
		// With no user id, no request is sent.
		if (userId == null || "".equals(userId)) {
			return;
		}
		// The request runs off the main thread because Android forbids network calls there.
		new Thread() {
			@Override
			public void run() {
				// Uri.encode escapes the user id for the query string.
				HttpGet get = new HttpGet(url + "/plugins/uiauthentication/closed?username="+Uri.encode(userId));
				HttpClient httpClient = new DefaultHttpClient();
				try {
					HttpResponse httpResponse = httpClient.execute(get);
					if (httpResponse.getStatusLine().getStatusCode() == 200) {
						String resultCode = EntityUtils.toString(httpResponse.getEntity());
						// Only a 200 response whose body is exactly "0" sets disconnectedSuccess
						// to "1".
						if (resultCode.equals("0")) {
							JSConfigInfo.addKeyValue(netcall.this, "disconnectedSuccess", "1");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The connection manager is shut down on success and on failure.
					httpClient.getConnectionManager().shutdown();
				}
				super.run();
			}
		}.start();
	}
	
	
	public static boolean hasBind(Context context) {
        String flag = PreferenceManager.getDefaultSharedPreferences(context).getString("bind_flag", "");
        // The comparison ignores case, and a missing key gives "", which returns false.
        if ("ok".equalsIgnoreCase(flag)) {
            return true;
        }
        return false;
	}
	
	public static String getMetaValue(Context context, String metaKey) {
        Bundle metaData = null;
        String apiKey = null;
        // Null is returned for null arguments, and also when the package info, meta-data or key is
        // missing.
        if (context == null || metaKey == null) {
            return null;
        }
        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            if (null != ai) {
                metaData = ai.metaData;
            }
            if (null != metaData) {
                apiKey = metaData.getString(metaKey);
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return apiKey;
	}
}
