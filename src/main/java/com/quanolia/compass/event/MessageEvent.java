/*
 * Immutable EventBus payload whose string tells subscribers what happened, such as
 * "COLOR_CHANGED".
 */
package com.quanolia.compass.event;

public class MessageEvent {
    public final String message;
    public MessageEvent(String message) { this.message = message; }
}
