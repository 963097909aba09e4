package net.neoforged.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;

/**
 * Stand-in for NeoForge's event bus. A listener added as a lambda has no known event type here: it is offered
 * every event, and one whose parameter does not fit is passed over (the cast fails before its body runs).
 */
public final class EventBus implements IEventBus {
    private record Listener(Class<?> type, Consumer<Event> handler) {
    }

    private final List<Listener> listeners = new ArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Consumer<T> listener) {
        listeners.add(new Listener(null, (Consumer<Event>) listener));
    }

    @Override
    public void register(Object target) {
        // NeoForge also registers instance methods of an object and rejects non-static ones of a
        // class; here the target must be a Class and such methods are skipped silently.
        for (Method method : ((Class<?>) target).getDeclaredMethods()) {
            if (!method.isAnnotationPresent(SubscribeEvent.class) || !Modifier.isStatic(method.getModifiers())
                    || method.getParameterCount() != 1) continue;
            method.setAccessible(true);
            listeners.add(new Listener(method.getParameterTypes()[0], event -> {
                try {
                    method.invoke(null, event);
                } catch (IllegalAccessException exception) {
                    throw new IllegalStateException(exception);
                } catch (InvocationTargetException exception) {
                    throw exception.getCause() instanceof RuntimeException runtime
                            ? runtime : new IllegalStateException(exception.getCause());
                }
            }));
        }
    }

    @Override
    public <T extends Event> T post(T event) {
        // Listeners run in the order added, with no priorities and no cancellation.
        for (Listener listener : listeners) {
            if (listener.type != null) {
                if (listener.type.isInstance(event)) listener.handler.accept(event);
                continue;
            }
            try {
                listener.handler.accept(event);
            } catch (ClassCastException otherEventType) {
                if (otherEventType.getStackTrace().length > 0
                        && !otherEventType.getStackTrace()[0].getClassName().contains("$$Lambda")) {
                    throw otherEventType;
                }
            }
        }
        return event;
    }
}
