// Stand-in for the hidden platform interface that Fresco 0.14.1 loads in Fresco.initialize;
// Android SDK 35 (Robolectric's host here) no longer has it.
package com.android.internal.util;

public interface Predicate<T> { boolean apply(T t); }
