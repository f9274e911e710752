package com.qualcomm.qti.perfdump;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class PerfdumpApp extends Application {

	Context mContext;

	public class AppLifecycleCallback implements ActivityLifecycleCallbacks {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}
		@Override
		public void onActivityDestroyed(Activity activity) {
		}
		@Override
		public void onActivityPaused(Activity activity) {
			if(CommonUtils.shouldHideIcon == true) {
				ComponentName componentName = new ComponentName(mContext, "com.qualcomm.qti.perfdump.HomeActivity");
				PackageManager pm = mContext.getPackageManager();
				pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			}
		}
		@Override
		public void onActivityResumed(Activity activity) {
			if(CommonUtils.iconHidden == true) {
				ComponentName componentName = new ComponentName(mContext, "com.qualcomm.qti.perfdump.HomeActivity");
				PackageManager pm = mContext.getPackageManager();
				pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			}
		}
		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}
		@Override
		public void onActivityStarted(Activity activity) {
		}
		@Override
		public void onActivityStopped(Activity activity) {
		}
	}

	@Override
	public void onCreate() {
		CrashHandler crashHandler = new CrashHandler();
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);
		mContext = this;
		registerActivityLifecycleCallbacks(new AppLifecycleCallback());

		// Create trace folder
		TraceUtils.setTraceFolder();

		// Read out build/chip info
		TraceUtils.initSocInfo();
	}
}
