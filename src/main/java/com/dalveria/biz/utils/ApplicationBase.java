/*
 * Sets up process-wide services once at startup and holds shared state. It records screen size,
 * app version and device info in UserData.Current and writes the location into UserData. It also
 * configures the push agent's notification and message handlers, chat, crash reporting, the image
 * loader and the map SDK. ActivityBase adds and removes activities in a list kept here, which
 * finishActivity uses to finish them all before it kills the process.
 */
package com.dalveria.biz.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.avos.avoscloud.AVAnalytics;
import com.avos.avoscloud.AVOSCloud;
import com.baidu.mapapi.SDKInitializer;
import com.dalveria.biz.Activity_Init;
import com.dalveria.biz.Activity_Main_;
import com.dalveria.biz.R;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.joanzapata.iconify.fonts.IoniconsModule;
import com.leancloud.ChatManager;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.shenglian.utils.utils.CommonUtils;
import com.tendcloud.tenddata.TCAgent;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.IUmengUnregisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class ApplicationBase extends Application {
	
	/**
	 * Holds strong references to the registered activities until ActivityBase.onDestroy removes
	 * them.
	 */
	private List<Activity> list = new ArrayList<Activity>();
	
	private LocationManager locationManager;

    private Location mLocation;
    
    /**
     * Registered only when no last known location was available; every fix it receives overwrites
     * UserData's latitude and longitude.
     */
    private LocationListener mLocationListener = new LocationListener() {
        
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) { }

        @Override
        public void onProviderEnabled(String provider) { }

        @Override
        public void onProviderDisabled(String provider) { }

		@Override
		public void onLocationChanged(Location loc) {
		    mLocation = loc;
		    
		    UserData.Latitude = mLocation.getLatitude();
		    UserData.Longitude = mLocation.getLongitude();
		}
    };

    private Context context;

    public static final String CALLBACK_RECEIVER_ACTION = "callback_receiver_action";

    public static IUmengUnregisterCallback mUnregisterCallback;

    public static IUmengRegisterCallback mRegisterCallback;

    private PushAgent mPushAgent;

    @Override
    public void onCreate() {
        super.onCreate();
        
        this.context = this.getBaseContext();
        
        TCAgent.init(context);
        TCAgent.LOG_ON=false;
        
        // Registering these icon modules lets "{fa-...}" tokens in strings, such as the prompt
        // texts in the header, render as font icons.
        Iconify.with(new FontAwesomeModule()).with(new IoniconsModule());


        
        // Recorded once at startup, so these values are not refreshed later, for example on
        // rotation.
        UserData.Current.Screen_Width = CommonUtils.getScreenWidth(context);
        UserData.Current.Screen_Height = CommonUtils.getScreenHeight(context);
        UserData.Current.APP_Version = CommonUtils.getVersionName(context);
        UserData.Current.APP_VersionCode = CommonUtils.getVersionCode(context);
        
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            
            // The network provider takes priority. If it is enabled, GPS is never consulted, even
            // when no last network fix exists and updates are still pending; GPS is tried only
            // when the network provider is disabled.
            if (isNetworkEnabled) {
                
                mLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                
                if (mLocation == null) {
                    // A minimum time and distance of 0 means every fix the provider reports is
                    // delivered to the listener.
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            0,
                            0,
                            mLocationListener);
                }
            }
                
            else if (mLocation == null && isGPSEnabled) {
                mLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                
                if (mLocation == null) {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            0,
                            0,
                            mLocationListener);
                }
            }
        }

        // With a cached fix, the coordinates are written at once; otherwise they arrive later
        // through mLocationListener.
        if (mLocation != null) {
            UserData.Latitude = mLocation.getLatitude();
            UserData.Longitude = mLocation.getLongitude();
        }

        try {
            // The brand and model are joined with an underscore and URL-encoded in gb2312. If
            // encoding throws, OS_Version is skipped too, because it is set inside the same try.
            UserData.Current.Equipment_Name = URLEncoder.encode(Build.BRAND + "_" + Build.MODEL, "gb2312");
            UserData.Current.OS_Version = android.os.Build.VERSION.RELEASE;
        } catch (Exception e) {
            e.printStackTrace();
        }

        mPushAgent = PushAgent.getInstance(this);

        // Both the plain launch and the custom action open Activity_Main_ with ToPage set to 1.
        // FLAG_ACTIVITY_NEW_TASK is required because the start comes from a non-Activity context.
        UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {
            @Override
            public void launchApp(Context context, UMessage uMessage) {
                
                Intent launcheIntent = new Intent();
                launcheIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launcheIntent.putExtra("ToPage", 1);
                launcheIntent.setClass(getBaseContext(), Activity_Main_.class);
                
                getBaseContext().startActivity(launcheIntent);
            }

            @Override
            public void dealWithCustomAction(Context context, UMessage msg) {
                
                Intent launcheIntent = new Intent();
                launcheIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                launcheIntent.putExtra("ToPage", 1);
                launcheIntent.setClass(getBaseContext(), Activity_Main_.class);
                
                getBaseContext().startActivity(launcheIntent);
            }
        };

        mPushAgent.setNotificationClickHandler(notificationClickHandler);


        UmengMessageHandler messageHandler = new UmengMessageHandler() {

            @Override
            public Notification getNotification(Context context, UMessage uMessage) {
                Notification mNotification;

                // Messages with builder_id 1 get the custom notification_view layout with their
                // title, text and icons; any other id falls back to the library's default
                // notification.
                switch (uMessage.builder_id) {
                    case 1:
                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                        RemoteViews myNotificationView = new RemoteViews(context.getPackageName(), R.layout.notification_view);
                        myNotificationView.setTextViewText(R.id.notification_title, uMessage.title);
                        myNotificationView.setTextViewText(R.id.notification_text, uMessage.text);
                        myNotificationView.setImageViewBitmap(R.id.notification_large_icon, getLargeIcon(context, uMessage));
                        myNotificationView.setImageViewResource(R.id.notification_small_icon, getSmallIconId(context, uMessage));
                        builder.setSmallIcon(getSmallIconId(context, uMessage));
                        builder.setContent(myNotificationView);
                        mNotification = builder.build();
                        mNotification.contentView = myNotificationView;
                        break;

                    default:
                        mNotification = super.getNotification(context, uMessage);
                        break;
                }
                return mNotification;
            }

            @Override
            public void dealWithCustomMessage(Context context, UMessage uMessage) {

                // Posting to the main looper lets the Toast be shown even if this callback arrives
                // on a background thread; the click is tracked in the same posted task.
                Handler handler = new Handler(getMainLooper());
                handler.post(new Runnable() {

					@Override
					public void run() {
                        UTrack.getInstance(getApplicationContext()).trackMsgClick(uMessage);
                        Toast.makeText(context, uMessage.custom, Toast.LENGTH_LONG).show();						
					}
				});
            }
        };

        mPushAgent.setMessageHandler(messageHandler);

        // The register and unregister callbacks both send the same CALLBACK_RECEIVER_ACTION
        // broadcast with no extras, so a receiver cannot tell them apart from the intent. They are
        // kept in static fields.
        mRegisterCallback = new IUmengRegisterCallback() {

            @Override
            public void onRegistered(String registrationId) {
                Intent intent = new Intent(CALLBACK_RECEIVER_ACTION);
                sendBroadcast(intent);
            }
        };
        mPushAgent.setRegisterCallback(mRegisterCallback);

        mUnregisterCallback = new IUmengUnregisterCallback() {
            public void onUnregistered(String registrationId) {
                Intent intent = new Intent(CALLBACK_RECEIVER_ACTION);
                sendBroadcast(intent);
            }
        };
        mPushAgent.setUnregisterCallback(mUnregisterCallback);

        
        // AVOSCloud is initialized before ChatManager.init and the AVOSCloud settings below.
        AVOSCloud.initialize(getBaseContext(), 
        		"YOUR_LEANCLOUD_APP_ID", 
        		"YOUR_LEANCLOUD_APP_KEY");  	
        
        ChatManager chatManager = ChatManager.getInstance();
        chatManager.init(this); 

        AVAnalytics.enableCrashReport(this.getApplicationContext(), true);
        
        AVOSCloud.setLastModifyEnabled(true);

        AVOSCloud.setDebugLogEnabled(false);
        
        initImageLoader(getApplicationContext());
        
        initBaiduMap();
    }

    /**
     * Configures a 2 MiB LRU memory cache (2 * 1024 * 1024 = 2,097,152 bytes) and a 50 MiB disk
     * cache. It uses 3 loader threads at priority NORM_PRIORITY - 2, which is 3, and LIFO
     * ordering, so the newest requests load first. Only one size per image is cached in memory,
     * empty URIs show the placeholder and images fade in over 200 ms.
     */
    public static void initImageLoader(Context context) {  
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)  
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))  
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)  
                .denyCacheImageMultipleSizesInMemory()  
                .diskCacheSize(50 * 1024 * 1024)  
                .tasksProcessingOrder(QueueProcessingType.LIFO)  
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                        .showImageForEmptyUri(R.drawable.chat_common_empty_photo)
                        .displayer(new FadeInBitmapDisplayer(200))
                        .build())  
                .build();  
        // Must run before any ImageLoader display call; onCreate calls it once at startup.
        ImageLoader.getInstance().init(config);  
    }

    
    
    /**
     * Does nothing if the activity is not in the list.
     */
    public void removeActivity(Activity activity) {
        list.remove(activity);
    }
    public void addActivity(Activity activity){
        list.add(activity);
    }
    /**
     * Calls finish on each non-null registered activity, then kills this process by its own pid,
     * so no code after this call runs.
     */
    public void finishActivity(){
        for (Activity activity : list) {
            if (null!=activity) {
                activity.finish();
            }
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }
    
    private Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {
        
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            final Thread.UncaughtExceptionHandler mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            if (!handleException(ex) && mDefaultHandler != null) {
                mDefaultHandler.uncaughtException(thread, ex);
            } else {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(getApplicationContext(), Activity_Init.class);
                PendingIntent restartIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                        intent, Intent.FLAG_ACTIVITY_NEW_TASK);
                AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                mgr.set(AlarmManager.RTC, System.currentTimeMillis(), restartIntent);
                finishActivity();
            }
        }
    };
    
    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                CommonUtils.showToask(getApplicationContext(), "很抱歉,程序出现异常,即将重新启动.");               
                Looper.loop();
            }
        }.start();
        return true;
    }
    
    
    private void initBaiduMap() {
        // Called last in onCreate and given the Application itself as the context.
        SDKInitializer.initialize(this);
    }
    
    
    
}
