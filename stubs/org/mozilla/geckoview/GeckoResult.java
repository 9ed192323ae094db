// Stand-in for GeckoView's GeckoResult: GeckoView is not served here. It holds a value or an
// exception and hands it to listeners; only the members this project calls are present.
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

public class GeckoResult<T> {
    private final List<Runnable> listeners = new ArrayList<>();
    private boolean complete;
    private T value;
    private Throwable exception;

    public GeckoResult() {
    }

    public static <U> GeckoResult<U> fromValue(U value) {
        GeckoResult<U> result = new GeckoResult<>();
        result.complete(value);
        return result;
    }

    public static <U> GeckoResult<U> fromException(Throwable error) {
        GeckoResult<U> result = new GeckoResult<>();
        result.completeExceptionally(error);
        return result;
    }

    public synchronized void complete(T value) {
        finish(value, null);
    }

    public synchronized void completeExceptionally(Throwable error) {
        if (error == null) throw new IllegalArgumentException("Throwable must not be null");
        finish(null, error);
    }

    /** Calls one listener with the value or the exception, now or once the result completes. */
    public synchronized GeckoResult<Void> accept(Consumer<T> valueListener, Consumer<Throwable> exceptionListener) {
        Runnable call = () -> {
            if (exception == null && valueListener != null) valueListener.accept(value);
            if (exception != null && exceptionListener != null) exceptionListener.accept(exception);
        };
        if (complete) call.run();
        else listeners.add(call);
        return fromValue(null);
    }

    private void finish(T newValue, Throwable newException) {
        if (complete) throw new IllegalStateException("result is already complete");
        complete = true;
        value = newValue;
        exception = newException;
        for (Runnable listener : listeners) listener.run();
        listeners.clear();
    }

    public interface Consumer<T> {
        void accept(T t);
    }
}
