package com.lanrolor.surveyengine.http;

/**
 * An event for the page, serialized by Gson as {event, data}.
 */
public class EventMessage {
    public String event;
    /**
     * Any object Gson can serialize, including null.
     */
    public Object data;

    public EventMessage(String event, Object data) {
        this.event = event;
        this.data = data;
    }
}
