// Stand-in for the Flutter engine's plugin registry, which no registry here serves: it attaches
// each added plugin with a binding and detaches them all when the engine goes.
package io.flutter.embedding.engine.plugins;

import java.util.LinkedHashMap;
import java.util.Map;

public class PluginRegistry {
  private final Map<Class<? extends FlutterPlugin>, FlutterPlugin> plugins = new LinkedHashMap<>();
  private final FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding();

  public void add(FlutterPlugin plugin) {
    // A second plugin of the same class replaces the first here and is attached as well; Flutter's
    // registry keeps the first one and ignores the duplicate.
    plugins.put(plugin.getClass(), plugin);
    plugin.onAttachedToEngine(binding);
  }

  public boolean has(Class<? extends FlutterPlugin> pluginClass) {
    return plugins.containsKey(pluginClass);
  }

  public void removeAll() {
    for (FlutterPlugin plugin : plugins.values()) plugin.onDetachedFromEngine(binding);
    plugins.clear();
  }
}
