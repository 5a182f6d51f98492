/*
 * Hosts the Unity player as the activity's only content view and bridges it to Android services.
 * Lifecycle, configuration and input events are forwarded to the UnityPlayer, while public methods
 * drive social sharing, payments, push enablement, photo saving and an overlay web view. Static
 * fields instance, mCurrentActivity and configMap are shared state: onCreate sets the activity
 * references, and InitXml fills configMap from an XML string and then calls Init. Init reads the
 * WeChat and QQ keys from that map and creates the pay and utility managers, so InitXml must run
 * before sharing, paying or callUtil. The overlay web view and its close button are changed on the
 * main thread, through mhandler's message codes 0–3 or the button's click; share outcomes return
 * to Unity through UnitySendMessage.
 */
package com.welvolio.banpresto;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.welvolio.Pay.Alipay.AlipayManager;
import com.welvolio.Util.CrashHandlerMgr;
import com.welvolio.Util.RecordTools;
import com.welvolio.Util.SystemUtil;
import com.welvolio.Util.UtilManager;
import com.welvolio.banpresto.helper.PushHelper;
import com.welvolio.banpresto.tester.UPushNotification;
import com.welvolio.banpresto.wxapi.WeiXinPayManager;
import com.welvolio.webviewforunity.AndroidWebView;
import com.welvolio.webviewforunity.RectData;
import com.welvolio.webviewforunity.WebViewData;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.commonsdk.framework.UMFrUtils;
import com.umeng.message.IUmengCallback;
import com.umeng.message.PushAgent;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;
import com.unity3d.player.IUnityPlayerLifecycleEvents;
import com.unity3d.player.UnityPlayer;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class UnityPlayerActivity extends Activity implements IUnityPlayerLifecycleEvents
{
    /**
     * Filled by InitXml from the XML root's child elements and read by Init for wxAppid,
     * wxAppSecret, qqAppid and qqAppKey; a key that was never put yields null.
     */
    public static Map<String, String> configMap = new HashMap<String, String>();

    /**
     * Static and reassigned in each onCreate, so it refers to the most recently created activity.
     */
    public static UnityPlayerActivity instance;

    protected UnityPlayer mUnityPlayer;

    // Override this in your custom UnityPlayerActivity to tweak the command line arguments passed to the Unity Android Player
    // The command line arguments are passed as a string, separated by spaces
    protected String updateUnityCommandLineArguments(String cmdLine)
    {
        return cmdLine;
    }

    // Setup activity layout
    @Override protected void onCreate (Bundle savedInstanceState)
    {
        // The static references are set first so that AndroidWebView.Instance and other static
        // lookups further down already see this activity.
        instance = this;
        
        mCurrentActivity = this;

        mContext = this;
        
        // A window feature has to be requested before any content is set, which is why this
        // precedes setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        getWindow().setFormat(PixelFormat.RGBX_8888);

        // The second argument registers this activity as the lifecycle listener, which is how
        // onUnityPlayerUnloaded and onUnityPlayerQuitted below get called; focus is requested so
        // key events reach the player view.
        mUnityPlayer = new UnityPlayer(this, this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();

        UMConfigure.setLogEnabled(true);

        // The handler must exist before AndroidWebView.Instance receives mhandler; reversing these
        // two lines would hand it null.
        initHandler();

        AndroidWebView.Instance(mCurrentActivity, mhandler);
        checkPermission();

    	SystemUtil.getInstance(mContext);
    	System.out.println("友盟-是否同意了隐私协议");
    	// Push startup happens here only when agreement was stored earlier; on a first run
    	// AgreePrivacyAgreement makes the same onAppStart call once the user agrees.
    	if(hasAgreePrivacyAgreement()){
    		System.out.println("友盟-是否同意了隐私协议-是");
    		PushAgent.getInstance(mContext).onAppStart();
    	}
    }

    // When Unity player unloaded move task to background
    @Override public void onUnityPlayerUnloaded() {
        moveTaskToBack(true);
    }

    // Kill the process when Unity player quits
    @Override public void onUnityPlayerQuitted() {
    	android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    @Override protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replace the stored intent so that later lookups see the latest one.
        setIntent(intent);
        mUnityPlayer.newIntent(intent);
    }

    // Quit Unity
    @Override protected void onDestroy ()
    {
    	// The web view bridge is torn down before the Unity player quits.
    	AndroidWebView.Destroy();
        mUnityPlayer.quit();
        super.onDestroy();
    }
    
    // Pause Unity
    @Override protected void onPause()
    {
        super.onPause();
        mUnityPlayer.pause();
    }

    // Resume Unity
    @Override protected void onResume()
    {
        super.onResume();
        mUnityPlayer.resume();
    }

    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        mUnityPlayer.configurationChanged(newConfig);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    // Multiple-key events are injected straight into Unity.
    @Override public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event.getAction() == KeyEvent.ACTION_MULTIPLE)
            return mUnityPlayer.injectEvent(event);
        return super.dispatchKeyEvent(event);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Umeng's share API receives every activity result so that share flows through another app
		// can finish and fire the listener set in share.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
		System.out.println("友盟回调：requestCode:" + requestCode + "resultCode:" + resultCode);
		switch(requestCode){
		// Request code OPEN_INSTALL_PERMISSION resumes InstallLeave7 whatever the result code.
		case SystemUtil.OPEN_INSTALL_PERMISSION:
			SystemUtil.getInstance(mContext).InstallLeave7();
			break;
		}
	}

	@Override
	@TargetApi(23)
	public void onRequestPermissionsResult(int requestCode, @NonNull  String[] permissions, @NonNull int[] grantResults) {
	    // Only request code REQUEST_RECORD_AUDIO is handled, and only its first result is checked.
	    // The codes 123 and 1024 used elsewhere go to the superclass.
	    switch (requestCode) {
	    	case RecordTools.REQUEST_RECORD_AUDIO:
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	RecordTools.getInstance(mContext).startRecordInner();
	            }
	            break;
	        default:
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	            break;
	    }
	}

    // Pass any events not handled by (unfocused) views straight to UnityPlayer
    @Override public boolean onKeyUp(int keyCode, KeyEvent event)     { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onKeyDown(int keyCode, KeyEvent event)   { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onTouchEvent(MotionEvent event)          { return mUnityPlayer.injectEvent(event); }
    @Override public boolean onGenericMotionEvent(MotionEvent event)  { return mUnityPlayer.injectEvent(event); }

	/** 当前上下文 */
	Context mContext = null;
	static Activity mCurrentActivity;

	/** 获取目前上下文 */
	public static Activity getCurrentActivity() {
		return mCurrentActivity;
	}

	/** 设置目前上下文 */
	private void setCurrentActivity(Activity cActivity) {
		mCurrentActivity = cActivity;
	}

	/** 初始化原生配置 */
    public void Init(){
    	// All of Init runs on the UI thread. weixinManager, aliPayManager and utilManager stay
    	// null until this runnable has run, so weiXinPay, aliPay and callUtil before then throw
    	// NullPointerException. appOpen reads invite data from whichever intent is current at that
    	// moment.
    	runInUI(new Runnable() { public void run() {
            System.out.println("友盟-初始化原生配置...");
		    CrashHandlerMgr.getInstance().init(mCurrentActivity);
		    appOpen();
			utilManager = new UtilManager(mCurrentActivity);
			aliPayManager = new AlipayManager(mCurrentActivity);
			weixinManager = new WeiXinPayManager (mCurrentActivity);
			PlatformConfig.setWeixin(configMap.get("wxAppid"), configMap.get("wxAppSecret"));
			PlatformConfig.setWXFileProvider(getPackageName() + ".fileprovider");
			PlatformConfig.setQQZone(configMap.get("qqAppid"), configMap.get("qqAppKey"));
			PlatformConfig.setQQFileProvider(getPackageName() + ".fileprovider");
			System.out.println("友盟-初始化Pushinit,setWeixin,QQ");
			System.out.println("友盟-正式初始化");
		    System.out.println("友盟-UMShareAPI初始化");
			UMShareAPI.get(mCurrentActivity);
			System.out.println("友盟-UMShareAPI初始化2");
			SystemUtil.getInstance(mContext).getBattery();
    	}});
    }
    
	public void checkPermission() {
		System.out.println("权限动态申请");
		if (Build.VERSION.SDK_INT >= 23) {
			// Request code 123 reaches the default branch of onRequestPermissionsResult, so
			// granting these starts nothing in this class.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_LOGS,
					Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.SET_DEBUG_APP, Manifest.permission.SYSTEM_ALERT_WINDOW,
					Manifest.permission.GET_ACCOUNTS, Manifest.permission.WRITE_APN_SETTINGS }, 123); // 自定义的code
		}
	}

	/**
	 * 获取通知权限,监测是否开启了消息通知
	 */
	private boolean isNotificationEnabled() {
		// Any exception while asking is logged and treated as notifications being off, which makes
		// PushAgentenable open the settings screen.
		boolean isOpened = false;
		try {
			isOpened = NotificationManagerCompat.from(mContext).areNotificationsEnabled();
		} catch (Exception e) {
			System.out.println("app有没有打开通知，Exception:"+ e.toString());
			e.printStackTrace();
		}
		System.out.println("app有没有打开通知，isOpened:"+ isOpened);
		return isOpened;
	}
	/**
	 * 如果没有开启通知，打开弹窗进入系统设置
	 */
	private void gotoSet() {
	    System.out.println("打开修改系统设置-s");
		Intent intent = new Intent();
		// Three cases by API level: 21+ opens the app's notification settings with the package and
		// its uid as extras, 9–20 opens the app details page, and older devices open the settings
		// app's InstalledAppDetails screen by class name.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
			intent.putExtra(Settings.EXTRA_CHANNEL_ID, getApplicationInfo().uid);
		} else if (Build.VERSION.SDK_INT >= 9) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.fromParts("package", getPackageName(), null));
		} else if (Build.VERSION.SDK_INT < 9) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			intent.setClassName("com.android.settings",
			"com.android.settings.InstalledAppDetails");
			intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
		}
		startActivity(intent);
		System.out.println("打开修改系统设置-e");
	}


	/**
	 * 开启/关闭友盟推送功能
	 *
	 */
	public void  PushAgentenable(boolean isEnable){
		// Enabling succeeds in two stages: Umeng's push must enable, and the system's per-app
		// notification switch must be on; when the second is off the user is sent to settings
		// through gotoSet.
		if(isEnable){
			PushAgent.getInstance(this).enable(new IUmengCallback() {
				@Override
				public void onSuccess() {
					System.out.println("友盟-开启通知");
					if(!isNotificationEnabled()){
						System.out.println("需要修改系统设置");
						Toast.makeText(mContext, "没有通知权限，去开启", Toast.LENGTH_SHORT).show();
						gotoSet();
					}else{
						System.out.println("友盟-成功开启通知");
						Toast.makeText(mContext, "成功开启通知", Toast.LENGTH_SHORT).show();
					}
				}
				@Override
				public void onFailure(String s, String s1) {
					Toast.makeText(mContext, "开启通知失败", Toast.LENGTH_SHORT).show();
					System.out.println("友盟-开启通知失败 s:"+s+",s1:"+s1);
				}
			});
		}else{
			PushAgent.getInstance(this).disable(new IUmengCallback() {
				@Override
				public void onSuccess() {
					Toast.makeText(mContext, "成功关闭通知", Toast.LENGTH_SHORT).show();
					System.out.println("友盟-成功关闭通知");
				}

				@Override
				public void onFailure(String s, String s1) {
					Toast.makeText(mContext, "关闭通知失败", Toast.LENGTH_SHORT).show();
					System.out.println("友盟-关闭通知失败 s:"+s+",s1:"+s1);
				}

			});
		}
	}

	/**
	 * 同意隐私协议
	 */
	public void AgreePrivacyAgreement() {
		// The agreement is persisted first so the next onCreate starts push on its own.
		// PushHelper.init then runs twice, once here with the activity and once on a new thread
		// with the application context. onAppStart is called right after the thread starts,
		// without waiting for it.
		System.out.println("友盟-AgreePrivacyAgreement");
		setAgreePrivacyAgreement(true);
		String processName = UMFrUtils.getCurrentProcessName(this);
        System.out.println("友盟-Context-AgreePrivacyAgreement-var2："+processName);
        PushHelper.init(this);
		// 在子线程中执行初始化
        Thread t1 = new Thread(new Runnable() {
            @Override
            public void run() {
                System.out.println("友盟-AgreePrivacyAgreement-在线程中执行初始化");
                String processName = UMFrUtils.getCurrentProcessName(getApplicationContext());
                System.out.println("友盟-Context-initPushSDK-var2："+processName);
                PushHelper.init(getApplicationContext());
            }
        });

        t1.start();
        PushAgent.getInstance(mContext).onAppStart();
	}
	/**
	 * 设置隐私协议是否同意
	 */
	public void setAgreePrivacyAgreement(boolean state){
		System.out.println("友盟-设置隐私协议是否同意");
		MyPreferences.getInstance(this).setAgreePrivacyAgreement(state);
	}
	/**
	 * 获取隐私协议是否同意
	 */
	public  boolean hasAgreePrivacyAgreement(){
		return MyPreferences.getInstance(this).hasAgreePrivacyAgreement();
	}
	/**
	 * Passes fixed title and text strings to UPushNotification.send.
	 */
	public void testPushMsg() {
		System.out.println("友盟-推送消息测试");
		UPushNotification.send("Banpresto", "打开Banpresto通知","Banpresto通知已打开");
	}

	/** 分享数据: type 0 微信好友, 1 朋友圈, 2 QQ, 3 QQ空间 */
    public void share(final int type, final String message, final String url){
    	// type indexes the platforms array below, so a value outside 0–3 throws
    	// ArrayIndexOutOfBoundsException inside this runnable. Example: share(2, msg, url) picks
    	// QQ, and on success Unity's AndroidPlatformUtil.ShareResult receives "success|QQ"; errors
    	// add "|" and the exception message.
    	runInUI(new Runnable() { public void run() {
    		SHARE_MEDIA[] platforms = { SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE };
    		new ShareAction(mCurrentActivity).setPlatform(platforms[type]).withText(message).withMedia(new UMWeb(url))
    				.setCallback(new UMShareListener() {
    					@Override public void onResult(SHARE_MEDIA platform) {
    						UnityPlayer.UnitySendMessage("AndroidPlatformUtil", "ShareResult", "success|" + platform);
    					}
    					@Override public void onError(SHARE_MEDIA platform, Throwable t) {
    						UnityPlayer.UnitySendMessage("AndroidPlatformUtil", "ShareResult", "error|" + platform + "|" + t.getMessage());
    					}
    					@Override public void onCancel(SHARE_MEDIA platform) {
    						UnityPlayer.UnitySendMessage("AndroidPlatformUtil", "ShareResult", "cancel|" + platform);
    					}
    				}).share();
    	}});
    }

    private void runInUI(Runnable runnable) {
    	runOnUiThread(runnable);
    }
    
    // 判断应用是否安装
    private boolean isAppInstalled(String pkgName) {
       // getPackageInfo throws NameNotFoundException for a package that is not installed, and that
       // exception is the false result.
       PackageManager pm = getPackageManager();
       boolean installed = false;
       try {
          pm.getPackageInfo(pkgName,PackageManager.GET_ACTIVITIES);
          installed =true;
       } catch(PackageManager.NameNotFoundException e) {
          installed =false;
       }
       return installed;
    }
    
    String inviteNameID;
    String invitePassword;
    /**
     * Reads nameID and password only when the activity was opened with an ACTION_VIEW intent
     * carrying a URI; otherwise both fields keep their previous values, null on first use.
     */
    private void appOpen() {
    	Intent intent = getIntent();
    	if(Intent.ACTION_VIEW.equals(intent.getAction())){
    	    Uri uri = intent.getData();
    		if(uri != null){
    			inviteNameID = uri.getQueryParameter("nameID");
    			invitePassword = uri.getQueryParameter("password");
    			System.out.println("app传递的参数:inviteNameID=" + inviteNameID);
    		}
    	}
    }

	@SuppressLint("HandlerLeak")
	void initHandler() {
		// Created in onCreate on the main thread, so messages are handled there. obj is cast by
		// code: 0 carries WebViewData, 2 and 3 carry RectData, and any other code is ignored. Code
		// 2 does nothing when no web view is open.
		mhandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case 0:
						createWebView((WebViewData)msg.obj);
						break;
					case 1:
						closeView();
						break;
					case 2:
						if (webView != null)
						{
							createButton((RectData)msg.obj);
						}
						break;
					case 3:
						updatePos((RectData)msg.obj);
						break;
				}
			}
		};

	}

    /**
     * Returns "nameID|password" and then clears both to empty strings, so a second call gives "|".
     * If appOpen found no parameters the result is "null|null".
     */
    private String GetInviteInfo()
    {
    	String s = inviteNameID + "|" + invitePassword;
    	inviteNameID = "";
    	invitePassword = "";
    	return s;
    }
    
    WeiXinPayManager weixinManager;
    /**
     * Only name, body, price and notifyUrl are passed on to the WeChat manager.
     */
    public void weiXinPay(String appid, String name, String body, String price, String notifyUrl, String trade_type, String store_id) {
    	weixinManager.pay(name, body, price, notifyUrl);
    }
    public AlipayManager aliPayManager;
    public void aliPay(String appid, String name, String body, String price, String notifyUrl, String trade_type, String store_id) {        
    		aliPayManager.pay(appid, name, body, price, notifyUrl, trade_type, store_id);
    }
    
    /**
     * Used by requestPermission; neither onActivityResult nor onRequestPermissionsResult matches
     * 1024, so those results get no handling here.
     */
    private static final int REQUEST_CODE = 1024;
    
    /**
     * Each direct child of the root that has a first child becomes key = element name, value =
     * that child's node value. Example: <config><wxAppid>abc</wxAppid></config> stores wxAppid ->
     * "abc". Whitespace text between elements has no child and is skipped, a later duplicate key
     * overwrites an earlier one, and a parse failure is printed and Init is not called.
     */
    public void InitXml(String xmlStr) {
    	try {
    		 DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();   
    		 Document document = documentBuilder.parse(new InputSource(new StringReader(xmlStr)));
    		 NodeList nodes = document.getDocumentElement().getChildNodes();
             if (nodes != null) {
                 for (int i = 0; i < nodes.getLength(); i++) {
                     Node node = nodes.item(i);
                     if(node.getFirstChild() == null)continue;
                     String value = node.getFirstChild().getNodeValue();
                     String key = node.getNodeName();
                     configMap.put(key, value);
                 }
             }
             System.out.println("InitXml.Init");
             Init();
    	}
    	catch (Exception e){
    		e.printStackTrace();
    	}
    }
    
    UtilManager utilManager;
    public void callUtil(int code, String param1, String param2, String param3) {     
        utilManager.call( code,  param1,  param2,  param3);
    }

    public Handler mhandler;

    WebView webView;
    /**
     * Read by the WebViewClient at each navigation, so it always reflects the data from the latest
     * createWebView call.
     */
    Boolean overrideUrlLoading;
    Button close_button;
    void createWebView(WebViewData data)
    {  	
		// Any previous web view is removed and destroyed before the new one is built, but an
		// existing close button is left in place. Size comes from the layout params and position
		// from setX/setY, in pixels relative to the Unity player view.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(data.w,data.h);
		if (webView != null) {
			mUnityPlayer.removeView(webView);
			webView.destroy();
		}
		webView = new WebView(getApplicationContext());			    
		webView.setLayoutParams(lp);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setX(data.x);
		webView.setY(data.y);
		overrideUrlLoading = data.overrideUrlLoading;
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
			   	// The client loads the URL itself only when it takes the link over; otherwise the
			   	// WebView handles it.
			   	if (overrideUrlLoading) view.loadUrl(url);
			   	return overrideUrlLoading;
			}
 		});
		webView.loadUrl(data.url);
		mUnityPlayer.addView(webView);	
    }

    void createButton(RectData data)
    {
    	// A previous button is removed only while a web view exists; the handler calls this only
    	// in that case anyway.
    	if(close_button!=null && webView!=null){
    		mUnityPlayer.removeView(close_button);
    	}

		RelativeLayout.LayoutParams lpB = new RelativeLayout.LayoutParams(data.w,data.h);
        close_button = new Button(getApplicationContext());
        close_button.setLayoutParams(lpB);
        close_button.setX(data.x);
        close_button.setY(data.y);
        close_button.setBackgroundResource(R.drawable.close_button);
        // Tapping the button closes both the web view and the button.
        close_button.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
				  closeView();
				}
			});  
     
        //将关闭按钮添加到UnityPlayer上面
        mUnityPlayer.addView(close_button);   	
    }

    
   //关闭网页视图和关闭按钮
    void closeView() {
    	// Everything is torn down inside this check, so a call with no open web view does nothing,
    	// including to a leftover button.
    	if (webView!=null) {
    		webView.clearHistory();
    		mUnityPlayer.removeView(webView);
    		webView.stopLoading();
    		webView.destroy();
    		webView = null;
    		
    		mUnityPlayer.removeView(close_button);
    		close_button = null;
    	}
    }
    
    void updatePos(RectData data)
    {
    	if (webView != null)
    	{
    		// The web view is removed and added back with the new params. Adding a view puts it on
    		// top, which is why the button is removed and re-added afterwards to stay above the
    		// page.
    		RelativeLayout.LayoutParams lpB = new RelativeLayout.LayoutParams(data.w, data.h);
    		mUnityPlayer.removeView(webView);
    		webView.setX(data.x);
    		webView.setY(data.y);

    		webView.setLayoutParams(lpB);
    		mUnityPlayer.addView(webView);
    	}

    	if (close_button != null)
    	{
    		// Aligns the button's right edge with the page's right edge. Example: x=100, w=600 and
    		// an 80 px wide button give x=620. getWidth is 0 before the button's first layout, so
    		// the button then sits just past the page.
    		close_button.setX(data.x + data.w - close_button.getWidth());
    		close_button.setY(data.y);
    		mUnityPlayer.removeView(close_button);
    		mUnityPlayer.addView(close_button);
        }
    }
    /**
     * true means access is already held. false means a settings screen or permission dialog was
     * opened with code 1024, and the caller has to ask again later. On API 30+ it checks all-files
     * access, on 23–29 the two storage runtime permissions, and below 23 it always returns true.
     */
    public boolean requestPermission() {
        if (Build.VERSION.SDK_INT >= 30) {
            if (Environment.isExternalStorageManager()) {
                Log.d("权限判断--------》", "含有权限");
                return true;
            } else{
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                startActivityForResult(intent, REQUEST_CODE);
                return false;
            }
        } else if (Build.VERSION.SDK_INT >= 23) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.d("权限判断--------》", "含有权限");
                return true;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
                return false;
            }
        } else {
            Log.d("权限判断--------》", "含有权限");
            return true;
        }
    }
    public boolean savePhoto(String file_name){
    	// The copy runs later on the UI thread, so the true returned below says nothing about
    	// whether the file was saved.
    	runInUI(new Runnable() { public void run() {

    	Context context = mCurrentActivity.getApplicationContext();
		// The directory and file_name are joined with no separator, so file_name must begin with
		// "/", e.g. "/shot.png".
		String path = getExternalFilesDir(null)+file_name;
		System.out.println("path:"+path);
		Bitmap bmp = BitmapFactory.decodeFile(path);
		if(bmp == null){
			System.err.println("path:"+path);
			return;
		}
		String targetPath = getExternalFilesDir(null)+"/DCIM/Camera"+"/"+file_name;
		System.out.println("targetPath:"+targetPath);
		FileOutputStream fileOutputStream = null;
			// The target folder is not created here; if DCIM/Camera is missing the stream fails to
			// open, the bitmap is recycled and nothing is saved.
			try {
				fileOutputStream = new
						FileOutputStream(targetPath);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		if(fileOutputStream == null){
			bmp.recycle();
			return;
		}
		bmp.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
		// 尽快的把缓冲数据刷到本地
		try {
			fileOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		//关闭流
		try {
			fileOutputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		bmp.recycle();
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
	    	    Uri.parse("file://"+getExternalFilesDir(null)+"/DCIM/Camera/"+file_name)));

    	}});
    	
		return true;
    }

	public int getStatusBarHeight() {
		// 55 px is the fallback used when the platform has no status_bar_height dimension
		// (identifier 0).
		int result = 55;
		//获取状态栏高度的资源id
		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * Pointer capture changes are ignored.
	 */
	@Override
	public void onPointerCaptureChanged(boolean hasCapture) {
	}
}
