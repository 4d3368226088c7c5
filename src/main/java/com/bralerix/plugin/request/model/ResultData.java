package com.bralerix.plugin.request.model;

/**
 * The backend's answer: a code, a message and the data.
 */
public class ResultData<T> {
    /**
     * Gson fills these fields by name; only data is exposed.
     */
    private int code;
    private String message;
    private T data;

    public T getData() {
        return data;
    }
}
