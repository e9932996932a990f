package com.calmezo.io;

import java.io.IOException;

/**
 * Thrown by Connector when no factory class exists for a URL scheme or it cannot be instantiated.
 */
public class ConnectionNotFoundException extends IOException {

    /**
     * Constructs a <code>ConnectionNotFoundException</code>.
     */
    public ConnectionNotFoundException() {
    }

    /**
     * Constructs a ConnectionNotFoundException with the specified detail
     * message.
     * <p>
     *
     * A detail message is a String that describes this particular
     * exception.
     *
     * @param s the detail message
     */
    public ConnectionNotFoundException (String s) {
        // The message carries the URL or the underlying instantiation failure.
        super(s);
    }
}
