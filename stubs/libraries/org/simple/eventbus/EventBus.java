/*
 * Stand-in for the unserved org.simple.eventbus library (README): delivers a posted event, on the
 * posting thread, to every registered object's @Subscriber methods (private ones included) whose
 * tag matches and whose one parameter takes the event.
 */
package org.simple.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class EventBus {
    private static final EventBus DEFAULT = new EventBus();

    private final List<Object> subscribers = new ArrayList<>();

    public static EventBus getDefault() {
        return DEFAULT;
    }

    public synchronized void register(Object subscriber) {
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    public synchronized void unregister(Object subscriber) {
        subscribers.remove(subscriber);
    }

    public void post(Object event, String tag) {
        List<Object> targets;
        synchronized (this) {
            targets = new ArrayList<>(subscribers);
        }
        for (Object target : targets) {
            for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
                for (Method method : type.getDeclaredMethods()) {
                    Subscriber subscriber = method.getAnnotation(Subscriber.class);
                    if (subscriber != null && subscriber.tag().equals(tag) && accepts(method, event)) {
                        // The call runs on the posting thread for every subscriber, where the
                        // library by default delivers on the main thread.
                        invoke(target, method, event);
                    }
                }
            }
        }
    }

    private static boolean accepts(Method method, Object event) {
        Class<?>[] params = method.getParameterTypes();
        if (params.length != 1) {
            return false;
        }
        Class<?> param = params[0];
        if (param == boolean.class) {
            param = Boolean.class;
        }
        return param.isInstance(event);
    }

    private static void invoke(Object target, Method method, Object event) {
        try {
            method.setAccessible(true);
            method.invoke(target, event);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        }
    }
}
