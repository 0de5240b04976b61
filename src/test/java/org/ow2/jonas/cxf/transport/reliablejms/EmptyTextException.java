/*
 * Thrown by TextServiceImpl.length on an empty text; the server sends it back as a fault reply.
 */
package org.ow2.jonas.cxf.transport.reliablejms;

/**
 * Declared (checked) fault of {@link TextService#length(String)}.
 */
public class EmptyTextException extends Exception {

    private static final long serialVersionUID = 1L;

    public EmptyTextException(String message) {
        super(message);
    }
}
