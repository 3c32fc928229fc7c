package com.fendarel.massage.util.eventbus;

/**
 * An event on the app's EventBus: a code saying what happened and an optional payload.
 */
public class EventBusEvent {
    private int code;
    private Object data;

    public EventBusEvent() {
    }

    public EventBusEvent(int code) {
        this.code = code;
    }

    public EventBusEvent(int code, Object data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
