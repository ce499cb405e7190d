package io.flutter.plugins;

import io.flutter.plugin.common.PluginRegistry;

/**
 * Stand-in for the file that the Flutter tool generates from pubspec.yaml. No Dart side is in this
 * repository, so it registers no plugin.
 */
public final class GeneratedPluginRegistrant {

    public static void registerWith(PluginRegistry registry) {
    }
}
