package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Stand-in for the platform's extension registry: the plugins of a scene are the classes named,
 * comma-separated, in the system property named after the scene, made by their no-arg
 * constructors.
 */
public class PluginProxy<T> {

    private final List<T> plugins;

    private PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String scene, Object filter)
            throws ReflectiveOperationException {
        List<T> plugins = new ArrayList<>();
        for (String name : System.getProperty(scene, "").split(",")) {
            if (!name.trim().isEmpty()) {
                plugins.add(type.cast(Class.forName(name.trim()).getDeclaredConstructor().newInstance()));
            }
        }
        if (plugins.isEmpty() && defaultPlugin != null) {
            plugins.add(defaultPlugin);
        }
        return new PluginProxy<>(plugins);
    }

    /**
     * Calls fn on each plugin in order, or on the default plugin where none is registered.
     */
    public <R> List<R> callReplace(Function<T, R> fn) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(fn.apply(plugin));
        }
        return results;
    }
}
