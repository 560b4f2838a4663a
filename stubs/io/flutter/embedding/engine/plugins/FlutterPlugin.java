// Stand-in for the Flutter engine's plugin interface, which no registry here serves. The binding
// carries nothing: the app's plugin reads nothing from it.
package io.flutter.embedding.engine.plugins;

public interface FlutterPlugin {
  void onAttachedToEngine(FlutterPluginBinding binding);

  void onDetachedFromEngine(FlutterPluginBinding binding);

  class FlutterPluginBinding {}
}
