/*
 * Payload buffer for an outgoing message that also carries the message's exchange, so whoever
 * closes the stream can reach that exchange through the stream alone.
 */
package org.ow2.jonas.cxf.transport.reliablejms;

import org.apache.cxf.io.CachedOutputStream;
import org.apache.cxf.message.Exchange;

/**
 * Output stream of the Reliable JMS transport conduit. It caches the message payload and keeps the
 * exchange of the message, which the conduit needs when the stream is closed.
 */
public class ReliableJMSTransportMessageOutputStream extends CachedOutputStream {

    /**
     * Set by the constructor and only read back through getExchange.
     */
    private Exchange exchange = null;

    /**
     * @param exchange
     *            exchange of the message written to this stream
     */
    public ReliableJMSTransportMessageOutputStream(Exchange exchange) {
        this.exchange = exchange;
    }

    public Exchange getExchange() {
        return exchange;
    }
}
