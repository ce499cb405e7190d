package io.flutter.plugin.common;

import android.app.Activity;

/** Stand-in for Flutter's PluginRegistry: gives each plugin its registrar. */
public interface PluginRegistry {

    Registrar registrarFor(String pluginKey);

    /**
     * Only activity and messenger here; Flutter's registrar offers more.
     */
    interface Registrar {
        Activity activity();

        BinaryMessenger messenger();
    }
}
