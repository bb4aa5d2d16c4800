// Stand-in for the com.gu option library (a dirchooser dependency, not served): a value that
// may be absent.
package com.gu.option;

import java.util.NoSuchElementException;

public final class Option<T> {

    private static final Option<?> NONE = new Option<>(null);

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public static <T> Option<T> some(T value) {
        if (value == null)
            throw new IllegalArgumentException("some(null); use option(x) or none()");
        return new Option<>(value);
    }

    /** some(value) when value is not null, else none(). */
    public static <T> Option<T> option(T value) {
        return value == null ? Option.<T>none() : new Option<>(value);
    }

    public T get() {
        if (value == null)
            throw new NoSuchElementException("get() on none");
        return value;
    }

    public void foreach(UnitFunction<? super T> function) {
        if (value != null)
            function.apply(value);
    }
}
