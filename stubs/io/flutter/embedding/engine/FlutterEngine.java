// Stand-in for the Flutter engine, which no registry here serves: it runs no Dart and only holds
// the plugin registry.
package io.flutter.embedding.engine;

import io.flutter.embedding.engine.plugins.PluginRegistry;

/**
 * It is built with no Context here, while Flutter's engine needs one to construct.
 */
public class FlutterEngine {
  private final PluginRegistry plugins = new PluginRegistry();

  public PluginRegistry getPlugins() { return plugins; }
}
