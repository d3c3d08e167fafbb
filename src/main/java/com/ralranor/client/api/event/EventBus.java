/*
 * Delivers each posted object to methods marked @Subscribe whose single parameter type is exactly
 * the object's runtime class. register scans a listener's declared methods once and files each
 * handler under its parameter type. unregister deactivates and removes them. post calls each
 * active handler while holding the listener's monitor, then passes any failure to an ErrorHandler
 * after that lock is released. Handler lists are copy-on-write, so registering or unregistering
 * during a post doesn't disturb the iteration in progress.
 */
package com.ralranor.client.api.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {
    public interface ErrorHandler {
        void onError(Object listener, Method method, Throwable error);
    }

    /**
     * Keyed by exact parameter class. Because post looks up event.getClass() directly, a handler
     * taking a supertype never receives subclass events.
     */
    private final Map<Class<?>, List<Subscriber>> subscribers = new ConcurrentHashMap<>();
    private final ErrorHandler errorHandler;

    public EventBus() {
        this((listener, method, error) -> {
            System.err.println("[Plugins] Error dispatching event to " + listener.getClass().getSimpleName() +
                    "." + method.getName() + ": " + error);
            error.printStackTrace();
        });
    }

    public EventBus(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    public void register(Object listener) {
        // A listener with any handler already filed counts as registered, so registering twice
        // never doubles deliveries.
        if (listener == null || isRegistered(listener)) {
            return;
        }

        // Only methods declared on the listener's own class are scanned; @Subscribe methods
        // inherited from a superclass are not registered.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            if (!method.isAnnotationPresent(Subscribe.class)) {
                continue;
            }
            Class<?>[] params = method.getParameterTypes();
            if (params.length != 1) {
                System.err.println("[Plugins] @Subscribe method must have exactly one parameter: " +
                        listener.getClass().getSimpleName() + "." + method.getName());
                continue;
            }
            // Lets private handler methods be invoked.
            method.setAccessible(true);
            subscribers.computeIfAbsent(params[0], k -> new CopyOnWriteArrayList<>())
                    .add(new Subscriber(listener, method));
        }
    }

    /**
     * Each matching subscriber is flagged inactive before removal. A post that is already
     * iterating an older snapshot of the list then skips it instead of calling it.
     */
    public void unregister(Object listener) {
        if (listener == null) {
            return;
        }
        for (List<Subscriber> subs : subscribers.values()) {
            for (Subscriber sub : subs) {
                if (sub.owner == listener) {
                    sub.active = false;
                    subs.remove(sub);
                }
            }
        }
    }

    public boolean isRegistered(Object listener) {
        for (List<Subscriber> subs : subscribers.values()) {
            for (Subscriber sub : subs) {
                if (sub.owner == listener) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasSubscribers(Class<?> eventType) {
        List<Subscriber> subs = subscribers.get(eventType);
        return subs != null && !subs.isEmpty();
    }

    /**
     * Null events, and event types with no handlers, return before any work is done.
     */
    public void post(Object event) {
        if (event == null) {
            return;
        }
        List<Subscriber> subs = subscribers.get(event.getClass());
        if (subs == null || subs.isEmpty()) {
            return;
        }
        for (Subscriber sub : subs) {
            Throwable failure = null;
            // Locks the listener object. PluginManager's start and stop lock the same plugin
            // object, so a handler call never overlaps that plugin's start or stop.
            synchronized (sub.owner) {
                if (!sub.active) {
                    continue;
                }
                try {
                    sub.method.invoke(sub.owner, event);
                } catch (InvocationTargetException e) {
                    // Reflection wraps the handler's own exception, so its cause is reported when
                    // one exists.
                    failure = e.getCause() != null ? e.getCause() : e;
                } catch (Exception e) {
                    failure = e;
                }
            }
            // The handler is called outside the listener's lock.
            if (failure != null) {
                errorHandler.onError(sub.owner, sub.method, failure);
            }
        }
    }

    private static class Subscriber {
        final Object owner;
        final Method method;
        /**
         * Volatile so that a deactivation from unregister on another thread is seen by the check
         * in post.
         */
        volatile boolean active = true;

        Subscriber(Object owner, Method method) {
            this.owner = owner;
            this.method = method;
        }
    }
}
