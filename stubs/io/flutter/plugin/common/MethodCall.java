package io.flutter.plugin.common;

import java.util.Map;

/** Stand-in for Flutter's MethodCall: a method name and its arguments, a map here. */
public class MethodCall {

    public final String method;
    public final Map<String, ?> arguments;

    public MethodCall(String method, Map<String, ?> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Null arguments throw a NullPointerException here; Flutter's returns null.
        return (T) arguments.get(key);
    }
}
