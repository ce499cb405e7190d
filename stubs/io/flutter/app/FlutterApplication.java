package io.flutter.app;

import android.app.Application;

/** Stand-in for Flutter's FlutterApplication: a plain Application, as the engine can't run here. */
public class FlutterApplication extends Application {
}
