/*
 * send runs the handler at once on the caller's thread, while Flutter hands Dart calls over on the
 * main thread; a channel without a handler replies notImplemented.
 */
package io.flutter.app;

import android.app.Activity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Flutter's FlutterActivity: an Activity with no Flutter view, its plugins' registrar and
 * messenger, which hands a call for a channel to its handler as the engine hands over a Dart call.
 */
public class FlutterActivity extends Activity implements PluginRegistry, PluginRegistry.Registrar, BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    @Override
    public Registrar registrarFor(String pluginKey) {
        return this;
    }

    @Override
    public Activity activity() {
        return this;
    }

    @Override
    public BinaryMessenger messenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        handlers.getOrDefault(channel, (unhandled, reply) -> reply.notImplemented()).onMethodCall(call, result);
    }
}
