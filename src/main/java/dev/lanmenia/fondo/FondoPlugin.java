/*
 * Flutter plugin whose engine attach and detach callbacks are empty, so it registers nothing with
 * the engine.
 */
package dev.lanmenia.fondo;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

public class FondoPlugin implements FlutterPlugin {
  @Override public void onAttachedToEngine(FlutterPluginBinding binding) {}
  @Override public void onDetachedFromEngine(FlutterPluginBinding binding) {}
}
