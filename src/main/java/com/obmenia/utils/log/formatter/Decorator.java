/*
 * Base decorator that returns each message unchanged; subclasses override decorate to rewrite it.
 */
package com.obmenia.utils.log.formatter;

public class Decorator {
    public String decorate(String msg) {
        return msg;
    }
}
