/*
 * Carries MethodCall objects, where Flutter's messenger carries encoded bytes.
 */
package io.flutter.plugin.common;

/** Stand-in for Flutter's BinaryMessenger: hands a Dart call to the channel's handler. */
public interface BinaryMessenger {

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call, MethodChannel.Result result);
}
