package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.function.Function;

/** Stand-in for the platform's extension-plugin proxy: the implementations are found by java.util.ServiceLoader. */
public class PluginProxy<T> {
    private final Class<T> type;

    private PluginProxy(Class<T> type) {
        this.type = type;
    }

    /** The name identifies the extension point; the implementations are looked up by type. */
    public static <T> PluginProxy<T> create(Class<T> type, String name) {
        return new PluginProxy<>(type);
    }

    /** Runs the function on each implementation and returns the results in that order. */
    public <R> List<R> callReplace(Function<T, R> function) {
        List<R> results = new ArrayList<>();
        for (T plugin : ServiceLoader.load(type)) {
            results.add(function.apply(plugin));
        }
        return results;
    }
}
