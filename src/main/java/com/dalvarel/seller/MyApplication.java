/*
 * Initializes the crash reporting SDK once at process start, before any activity is created.
 */
package com.dalvarel.seller;

import com.tencent.bugly.crashreport.CrashReport;

import io.flutter.app.FlutterApplication;

public class MyApplication extends FlutterApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

    }
}
