/*
 * Stand-in for the hidden framework interface that ACRA 4.9.2 filters its reads with; Android 12 and
 * later, the SDK 35 host among them, no longer ship it.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
