/*
 * Service interface covering three call shapes: a result with a declared fault, a plain result,
 * and a one-way call.
 */
package org.ow2.jonas.cxf.transport.reliablejms;

import javax.jws.Oneway;
import javax.jws.WebService;

/**
 * Small JAX-WS service carried by the transport in the tests and the example.
 */
@WebService
public interface TextService {

    /** Counts the characters of the text; an empty text is refused with a declared fault. */
    int length(String text) throws EmptyTextException;

    /**
     * Has no declared fault; the tests use it to show that a call returns null without waiting.
     */
    String upper(String text);

    @Oneway
    void log(String text);
}
