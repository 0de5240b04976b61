/*
 * Holds the settings that the Reliable JMS conduit and destination read: payload type, connection
 * factory, the queue the destination listens on, target and reply-to destinations, and async
 * handlers. It does no validation, and every field except messageType starts as null.
 */
package org.ow2.jonas.cxf.transport.reliablejms;

import java.util.List;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.Queue;

import org.ow2.jonas.cxf.transport.reliablejms.api.AsyncHandler;

public class ReliableJMSTransportConfiguration {

    /**
     * The conduit compares the message type with this value alone; any other value is sent as
     * bytes.
     */
    public static final String TEXT_MESSAGE_TYPE = "text";

    public static final String BINARY_MESSAGE_TYPE = "binary";

    public static final String BYTE_MESSAGE_TYPE = "byte";


    /**
     * Defaults to text, so a payload is sent as a String unless the message type is set otherwise.
     */
    private String messageType = TEXT_MESSAGE_TYPE;

    private ConnectionFactory connectionFactory = null;

    /**
     * The queue the destination consumes from; the conduit sends to targetDestination instead.
     */
    private Queue queue = null;

    private Destination replyToDestination = null;

    private Destination targetDestination = null;

    /**
     * If null, a client send notifies no handlers.
     */
    private List<AsyncHandler> asyncHandlers = null;


    public ConnectionFactory getConnectionFactory() {
        return connectionFactory;
    }

    public Queue getQueue() {
        return queue;
    }

    public void setQueue(Queue queue) {
        this.queue = queue;
    }

    public void setConnectionFactory(ConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public Destination getReplyToDestination() {
        return replyToDestination;
    }

    public void setReplyToDestination(Destination replyToDestination) {
        this.replyToDestination = replyToDestination;
    }

    public Destination getTargetDestination() {
        return targetDestination;
    }

    public void setTargetDestination(Destination targetDestination) {
        this.targetDestination = targetDestination;
    }

    public void setAsyncHandlers(List<AsyncHandler> asyncHandlers) {
        this.asyncHandlers = asyncHandlers;
    }

    public List<AsyncHandler> getAsyncHandlers() {
        return asyncHandlers;
    }

}
