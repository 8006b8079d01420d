package com.obmenia.utils;

/**
 * An error with a code for callers to act on. code may be null; message is also the exception's
 * own message.
 */
public class BusinessException extends RuntimeException {
    public String code;
    public String message;

    public BusinessException(String code, String message) {
        this(code, message, null);
    }

    public BusinessException(String code, String message, Throwable throwable) {
        super(message, throwable);
        this.code = code;
        this.message = message;
    }
}
