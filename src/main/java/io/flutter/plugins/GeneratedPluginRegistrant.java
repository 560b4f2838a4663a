/*
 * Adds a new FondoPlugin to the given engine's plugin registry; it is the only plugin registered
 * here.
 */
package io.flutter.plugins;

import io.flutter.embedding.engine.FlutterEngine;

/** Registers the app's plugins with the engine, as Flutter's tool generates it. */
public final class GeneratedPluginRegistrant {
  public static void registerWith(FlutterEngine flutterEngine) {
    flutterEngine.getPlugins().add(new dev.lanmenia.fondo.FondoPlugin());
  }
}
