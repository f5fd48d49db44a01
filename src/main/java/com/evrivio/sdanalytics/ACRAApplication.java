/*
 * Reads manifest meta-data at startup to set the channel and bootstrap names, then starts
 * TalkingData analytics and Bugly crash reporting, unless the manifest asks to wait for a privacy
 * agreement. In that case nothing here starts them, and initAnalytics has to be called later. The
 * constructor runs before onCreate. It builds an app context by reflection on ActivityThread and
 * ContextImpl so it can read the first signing certificate. The static getters expose these
 * values, which stay null until the constructor and onCreate have run.
 */
package com.evrivio.sdanalytics;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.bugly.crashreport.CrashReport;
import com.tendcloud.tenddata.TalkingDataSDK;
import com.tendcloud.tenddata.TalkingDataSDKConfig;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ACRAApplication extends Application 
{
	/**
	 * Set from LobbyChannelName in onCreate, empty when that key is absent, and null before
	 * onCreate runs.
	 */
	private static String s_channelName;
	private static String s_bootstrapName = null;
	/**
	 * Bytes of the first signing certificate, or null when the constructor's lookup failed or
	 * found no signature.
	 */
	private static byte []sigInfo = null;
	public static String getBootstrapName() {
		return s_bootstrapName;
	}
	/**
	 * The context argument is not used; the value comes from the static field that onCreate sets.
	 */
	public static String getChannelName(Context context) {
		return s_channelName;
	}
	public static byte[] getInfoStr() {
		return sigInfo;
	}
	/**
	 * The manifest keys TD_APP_ID and BUGLY_APP_ID override the defaults below. If the package
	 * lookup throws, the defaults remain and the Bugly strategy gets no version, package or
	 * channel. Each SDK start has its own try, so a TalkingData failure still lets Bugly start.
	 */
	public void initAnalytics() {
		String appId = "YOUR_TALKINGDATA_APP_ID";
		String buglyId = "YOUR_BUGLY_APP_ID";
		CrashReport.UserStrategy metaData = new CrashReport.UserStrategy(this.getApplicationContext());
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			ApplicationInfo appInfo = pInfo.applicationInfo;
			// A manifest without meta-data gives no bundle, and then every key is missing.
			if (appInfo.metaData == null) appInfo.metaData = new Bundle();
			appId = appInfo.metaData.getString("TD_APP_ID", appId);
			buglyId = appInfo.metaData.getString("BUGLY_APP_ID", buglyId);

			metaData.setAppVersion(Integer.toString(pInfo.versionCode));
			metaData.setAppPackageName(this.getPackageName());
			// Reads s_channelName, so onCreate must have run first or the channel is null.
			metaData.setAppChannel(s_channelName);
		} catch (Exception e) {
		}
		try {
			TalkingDataSDKConfig config = new TalkingDataSDKConfig();
			// Device identifiers are collected, while the app list, MAC address and location are
			// turned off.
			config.setIMEIAndMEIDEnabled(true);
			config.setAppListEnabled(false);
			config.setMACEnabled(false);
			config.setLocationEnabled(false);
			TalkingDataSDK.setConfig(config);
			TalkingDataSDK.initSDK( this, appId, s_channelName, null );
		} catch (Exception ignored) {}
		
		try {
			// The third argument is Bugly's debug flag, passed as false.
			CrashReport.initCrashReport(getApplicationContext(), buglyId, false, metaData);
		} catch (Exception ignored) {}
	}
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			ApplicationInfo appInfo = pInfo.applicationInfo;
			// A manifest without meta-data gives no bundle, and then every key is missing.
			if (appInfo.metaData == null) appInfo.metaData = new Bundle();
			s_channelName = appInfo.metaData.getString("LobbyChannelName", "");
			s_bootstrapName = appInfo.metaData.getString("SD_BOOTSTRAP_NAME", null);
			// When true, analytics stay off until some other caller invokes initAnalytics.
			boolean waitForPrivacyAgreement = appInfo.metaData.getBoolean("LANTANIX_WAIT_FOR_PRIVACY_AGREEMENT", false);
			if (!waitForPrivacyAgreement) {
				initAnalytics();
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
    }

	/**
	 * An Application's constructor runs before attachBaseContext, so this instance cannot use its
	 * own getPackageManager yet, hence the reflective context. Any failure leaves sigInfo null.
	 */
	public ACRAApplication() {
		try {
			Context context = getActivityThreadContext();
			Signature[] sign = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if (sign.length > 0) {
				sigInfo = sign[0].toByteArray();
			}
		} catch (Exception ignored) {}
	}
	
	/**
	 * Takes the current ActivityThread, then its mBoundApplication binding data, then that
	 * object's info field, and passes the thread and info to ContextImpl.createAppContext. Every
	 * step depends on hidden framework members, so a missing name surfaces as one of the declared
	 * exceptions.
	 */
	@SuppressLint({"DiscouragedPrivateApi", "PrivateApi"})
	private static Context getActivityThreadContext() throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, IllegalAccessException, NoSuchFieldException, NullPointerException {
		Class<?> activityThread = Class.forName("android.app.ActivityThread");
		Method method = activityThread.getDeclaredMethod("currentActivityThread");
		method.setAccessible(true);
		// 步骤一：获取$mBoundApplication对象
		Object mainThreadObj = method.invoke(null);
		Field field = activityThread.getDeclaredField("mBoundApplication");
		field.setAccessible(true);
		Object mBoundApplicationObj = field.get(mainThreadObj);
		if (mBoundApplicationObj == null) {
			throw new NullPointerException("mBoundApplicationObj 反射值空");
		}
		// 步骤二：获取步骤一mBoundApplication对象中的info对象
		Class<?> bindApplicationClass = mBoundApplicationObj.getClass();
		field = bindApplicationClass.getDeclaredField("info");
		field.setAccessible(true);
		Object infoObj = field.get(mBoundApplicationObj);
		
		if (mainThreadObj == null) {
			throw new NullPointerException("mainThreadObj 反射值空");
		}
		if (infoObj == null) {
			throw new NullPointerException("packageInfoObj 反射值空");
		}
		// 步骤三：创建ContextImpl
		Class<?> contextImplClass = Class.forName("android.app.ContextImpl");
		Method methodImpl = contextImplClass.getDeclaredMethod("createAppContext", mainThreadObj.getClass(), infoObj.getClass());
		methodImpl.setAccessible(true);
		return (Context) methodImpl.invoke(null, mainThreadObj, infoObj);
	}
}
