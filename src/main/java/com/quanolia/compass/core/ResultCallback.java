/*
 * Receives one result of type T, as promptText passes the entered text on OK.
 */
package com.quanolia.compass.core;

public interface ResultCallback<T> {
    void onResult(T result);
}
