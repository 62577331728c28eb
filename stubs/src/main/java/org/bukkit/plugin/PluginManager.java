// Stand-in for the Paper server API (written from Taltara's call sites), not the real thing.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

/** Calls @EventHandler methods by priority (LOWEST first), skipping cancelled events for ignoreCancelled. */
public class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler info) {}

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private volatile List<Handler> handlers = new ArrayList<>();

    public void addPlugin(Plugin p) { plugins.put(p.getName(), p); }
    public Plugin getPlugin(String name) { return plugins.get(name); }

    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        // The plugin argument is ignored, so listeners register even for a disabled plugin, which
        // the server refuses with an exception.
        List<Handler> all = new ArrayList<>(handlers);
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                EventHandler h = m.getAnnotation(EventHandler.class);
                if (h == null || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
                m.setAccessible(true);
                all.add(new Handler(listener, m, h));
            }
        }
        all.sort(Comparator.comparing(h -> h.info().priority()));
        handlers = all;
    }

    public void callEvent(Event event) {
        for (Handler h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (h.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Logger.getLogger("Server").log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                        + h.listener().getClass().getName(), e instanceof InvocationTargetException i ? i.getCause() : e);
            }
        }
    }
}
