package kd.fi.gl.business.service.ms;

import java.util.function.Consumer;

/**
 * Outcome of a micro-service call: the value of a successful call, or unavailable when the
 * service is switched off.
 */
public class Result<T> {

    /**
     * One shared instance serves every type parameter, since it holds no value.
     */
    private static final Result<?> UNAVAILABLE = new Result<>(false, null);

    private final boolean success;

    private final T value;

    private Result(boolean success, T value) {
        this.success = success;
        this.value = value;
    }

    /**
     * The value the call returned, typed as the caller expects it.
     */
    @SuppressWarnings("unchecked")
    public static <T> Result<T> success(Object value) {
        // Unchecked cast: a value of another type than T fails only where the caller uses it as T.
        return new Result<>(true, (T) value);
    }

    @SuppressWarnings("unchecked")
    public static <T> Result<T> unavailable() {
        return (Result<T>) UNAVAILABLE;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Null both when unavailable and when a successful call returned null; use isSuccess to tell
     * them apart.
     */
    public T get() {
        return value;
    }

    /**
     * The value of a successful call with a value, else the other value.
     */
    public T orElse(T other) {
        // A successful call that returned null also yields other.
        return success && value != null ? value : other;
    }

    /**
     * Runs the action on the value of a successful call with a value.
     */
    public void ifSuccess(Consumer<? super T> action) {
        if (success && value != null) {
            action.accept(value);
        }
    }
}
