/*
 * Exposes a Flutter method channel whose one handled call, compressImage, reads an image path and
 * a size limit, then reads the rotation, decodes, rotates and compresses the image through
 * BitmapUtils on a background thread. registerWith stores the registrar in a static field and
 * installs a new handler on the channel. The worker thread later uses that registrar's activity to
 * post every reply back to the UI thread.
 */
package com.dalvarel.method;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.annotation.NonNull;

import com.dalvarel.util.BitmapUtils;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * description 自定义的平台方法
 */
public class SellerMethodChannel implements MethodChannel.MethodCallHandler {

    /**
     * Dart code must use the same name to reach this channel, and MainActivity also passes it to
     * registrarFor as the plugin key.
     */
    public static final String METHOD_CHANNEL_NAME = "com.wanxingrowth.shop/method";

    /**
     * Static state set before the handler is installed, so any call handled here finds it set;
     * compressImageWithThread reads it to reach the activity.
     */
    private static PluginRegistry.Registrar pluginRegistry;
    public static MethodChannel channel;

    public static void registerWith(PluginRegistry.Registrar registrar) {
        pluginRegistry = registrar;
        channel = new MethodChannel(registrar.messenger(), METHOD_CHANNEL_NAME);
        channel.setMethodCallHandler(new SellerMethodChannel());

    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull final MethodChannel.Result result) {

        // Any method name other than compressImage is answered as not implemented.
        switch (call.method) {

            case "compressImage":
                String path = call.argument("path");
                // The call must carry maxSize as an integer, because the value is unboxed into an
                // int here.
                final int maxSize = call.argument("maxSize");
                // Returns at once; the Result is answered later from the worker thread.
                compressImageWithThread(path, maxSize, result);
                break;

            default:
                result.notImplemented();
                break;

        }
    }

    /**
     * Moves the file read and compression off the main thread, and posts each reply through
     * runOnUiThread because Flutter expects Result methods to run on the platform main thread.
     */
    private static void compressImageWithThread(final String path, final int size, final MethodChannel.Result result){
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    // The angle is read from the file before decoding, and rotateBitmap applies it
                    // to the decoded bitmap before compression.
                    int rotate = BitmapUtils.readPictureDegree(path);
                    Bitmap bit = BitmapFactory.decodeFile(path);
                    bit = BitmapUtils.rotateBitmap(rotate, bit);
                    final String img = BitmapUtils.compressImage(bit, size, path);
                    // A null path from compressImage is sent as an error with a format code, not
                    // as a failure.
                    if (img == null) {
                        pluginRegistry.activity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                result.error("图片格式不对", "", "");
                            }
                        });
                    } else {
                        pluginRegistry.activity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Log.i("imgSource", img);
                                result.success(img);
                            }
                        });
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception from reading, rotating or compressing becomes a Dart error
                    // whose details carry the exception text.
                    pluginRegistry.activity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            result.error("压缩失败", "", e.toString());
                        }
                    });
                }
            }
        }).start();
    }

}
