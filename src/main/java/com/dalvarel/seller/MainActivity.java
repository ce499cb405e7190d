/*
 * Hosts the Flutter UI: on creation it applies ImmersionBar styling, registers the generated
 * plugins, then registers SellerMethodChannel so Dart compressImage calls are handled.
 */
package com.dalvarel.seller;

import android.os.Bundle;

import com.gyf.immersionbar.ImmersionBar;
import com.dalvarel.method.SellerMethodChannel;

import io.flutter.app.FlutterActivity;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class MainActivity extends FlutterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImmersionBar.with(this).init();

        GeneratedPluginRegistrant.registerWith(this);

        //注册自定义平台方法
        SellerMethodChannel.registerWith(registrarFor(SellerMethodChannel.METHOD_CHANNEL_NAME));

    }
}
