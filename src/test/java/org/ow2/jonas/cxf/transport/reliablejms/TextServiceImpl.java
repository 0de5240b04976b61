/*
 * Answers the TextService calls directly and records each one-way log text in arrival order.
 */
package org.ow2.jonas.cxf.transport.reliablejms;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jws.WebService;

/**
 * Implementation of {@link TextService}; it keeps the texts that the one-way operation received.
 */
@WebService(endpointInterface = "org.ow2.jonas.cxf.transport.reliablejms.TextService")
public class TextServiceImpl implements TextService {

    /**
     * Package-private so tests in the same package read it directly; they poll it until the
     * one-way call has arrived.
     */
    final List<String> logged = new CopyOnWriteArrayList<String>();

    public int length(String text) throws EmptyTextException {
        // A null text throws NullPointerException here, an undeclared fault, unlike the declared
        // fault thrown for an empty text.
        if (text.isEmpty()) {
            throw new EmptyTextException("The text is empty");
        }
        return text.length();
    }

    public String upper(String text) {
        return text.toUpperCase();
    }

    public void log(String text) {
        System.out.println("service: one-way log(" + text + ")");
        logged.add(text);
    }
}
