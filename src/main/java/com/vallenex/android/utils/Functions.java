package com.vallenex.android.utils;

/**
 * Small function interfaces used by promises and by player settings.
 */
public final class Functions {

    private Functions() {
    }

    public interface F1<R, A> {
        R apply(A a);
    }

    public interface Consumer<T> {
        void accept(T t);
    }
}
