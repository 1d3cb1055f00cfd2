package com.fyber.fairbid.internal.functional;

/**
 * Represents a function that accepts one argument and produces a result.
 * This is a functional interface and the functional method is {@link #apply(Object)}.
 */
public interface Converter<T, R> {

    /**
     * Given a T, return a R
     *
     * @param tValue The input parameter.
     * @return a result.
     */
    R apply(T tValue);

}
