/*
 * Sends a CXF outbound message as a JMS message once the message's output stream is closed.
 * prepare installs a caching output stream with this conduit as its callback, and onClose uses the
 * mode to choose the correlation id and the destinations. sendMessage reads the cached payload as
 * a String or as bytes and picks the out message, or else a checked application fault. It may set
 * a default return value, notifies any async handlers, and then sends through a connection,
 * session and producer that it opens for this one send and closes afterwards. Correlation ids join
 * a random prefix, fixed per conduit, with a counter that increases on each call.
 */
package org.ow2.jonas.cxf.transport.reliablejms;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.xml.namespace.QName;

import org.apache.cxf.common.logging.LogUtils;
import org.apache.cxf.configuration.ConfigurationException;
import org.apache.cxf.endpoint.ClientImpl;
import org.apache.cxf.helpers.CastUtils;
import org.apache.cxf.io.CachedOutputStream;
import org.apache.cxf.io.CachedOutputStreamCallback;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.FaultMode;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageImpl;
import org.apache.cxf.message.MessageUtils;
import org.apache.cxf.transport.AbstractConduit;
import org.apache.cxf.transport.Conduit;
import org.apache.cxf.transport.jms.JMSConfiguration;
import org.apache.cxf.transport.jms.JMSUtils;
import org.apache.cxf.ws.addressing.EndpointReferenceType;
import org.ow2.jonas.cxf.transport.reliablejms.api.AsyncHandler;
import org.ow2.jonas.cxf.transport.reliablejms.api.ContextInfo;

/**
 * Reliable JMS transport conduit class. This class is responsible for
 * sending CXF messages with Reliable JMS Transport Stack.
 */
public class ReliableJMSTransportConduit extends AbstractConduit implements Conduit, CachedOutputStreamCallback {

    private static final Logger LOG = LogUtils.getL7dLogger(ReliableJMSTransportConduit.class);

    /**
     * Chooses the behaviour in onClose: CLIENT_SENDER sends a new request, SERVER_ENDPOINT answers
     * an inbound message, and any other value sends nothing.
     */
    private ReliableJMSTransportModeType mode = null;

    private ReliableJMSTransportConfiguration reliableJMSTransportConfiguration = null;

    /**
     * Counter behind createCorrelationId; it is atomic so that concurrent sends through the same
     * conduit never get the same suffix, and the first id uses 1.
     */
    private AtomicLong messageCount;

    /**
     * The 32 hex digits of a random UUID with its dashes removed, used as the prefix of every
     * correlation id this conduit creates.
     */
    private String id = null;

    /**
     * Fifteen zeros, enough to left-pad a hex counter of one to fifteen digits to sixteen digits;
     * a sixteen-digit counter takes no padding.
     */
    private static final char[] CORRELATION_ID_PADDING = {
            '0', '0', '0', '0', '0', '0', '0', '0',
            '0', '0', '0', '0', '0', '0', '0'
            };

    /**
     * Reliable JMS transport conduit constructor.
     *
     * @param mode
     *            mode in which will be instantiated which transport conduit
     * @param endpointReferenceType
     *            endpointReference type for this conduit
     * @param reliableJMSTransportConfiguration
     *            Reliable JMS Transport configuration
     */
    public ReliableJMSTransportConduit(ReliableJMSTransportModeType mode, EndpointReferenceType endpointReferenceType,
            ReliableJMSTransportConfiguration reliableJMSTransportConfiguration) {
        super(endpointReferenceType);
        this.mode = mode;
        this.reliableJMSTransportConfiguration = reliableJMSTransportConfiguration;
        this.messageCount = new AtomicLong(0);
        this.id = UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * @see org.apache.cxf.transport.Conduit#prepare(org.apache.cxf.message.Message).
     *
     * @param message
     *            Messaged to be prepared
     * @throws IOException If the output stream cannot be prepared
     */
    public void prepare(Message message) throws IOException {
        // register the callback that sends JMS messages with data from the stream on closing of the stream
        ReliableJMSTransportMessageOutputStream outputStream = new ReliableJMSTransportMessageOutputStream(message.getExchange());
        // Closing the stream after CXF has written the payload calls onClose, which is what
        // actually sends the message.
        outputStream.registerCallback(this);
        // The interceptors write the serialized payload into this stream, so it must be set as the
        // message's OutputStream content before writing starts.
        message.setContent(OutputStream.class, outputStream);
    }

    @Override
    public void onFlush(CachedOutputStream cachedOutputStream) {
        // Nothing to do
    }

    @Override
    public void onClose(CachedOutputStream outputStream) {
        // Only the stream made by prepare carries the exchange that the send needs.
        if (!(outputStream instanceof ReliableJMSTransportMessageOutputStream)) {
            throw new IllegalArgumentException("Invalid stream");
        }

        ReliableJMSTransportMessageOutputStream out = (ReliableJMSTransportMessageOutputStream)outputStream;
        switch (mode) {
            case CLIENT_SENDER:
                // client request: new correlation id, configured target and replyTo destinations
                sendMessage(out, createCorrelationId(),
                        reliableJMSTransportConfiguration.getTargetDestination(),
                        reliableJMSTransportConfiguration.getReplyToDestination(),
                        this.reliableJMSTransportConfiguration.getAsyncHandlers());
                // the reply comes later on the replyTo queue, so the client call returns at once
                out.getExchange().put(ClientImpl.FINISHED, Boolean.TRUE);
                break;
            case SERVER_ENDPOINT:
                // server response: reuse the correlation id and send to the replyTo of the inbound message
                Message inMessage = out.getExchange().getInMessage();
                // These keys are the ones the receiving destination's onMessage stores from the
                // JMS headers, so the response goes back to the requester's reply queue with the
                // request's id; a response sets no replyTo and saves no async context.
                sendMessage(out, (String) inMessage.get("CorrelationID"),
                          (Destination) inMessage.get("JMSReplyTo"),
                          null, null);
                break;
            default:
                break;
        }
    }


    /**
     * Method for sending CXF out message using the
     * JMS destination related to this transport conduit
     *
     * @param out
     *            stream holding the message payload and its exchange
     * @param correlationID
     *            JMS correlation id of the message
     * @param jmsTarget
     *            destination the message is sent to
     * @param jmsReplyTo
     *            replyTo destination of the message
     * @param asyncHandlers
     *            handlers that save the context of the message, may be null
     */
    public void sendMessage(ReliableJMSTransportMessageOutputStream out,
            String correlationID, Destination jmsTarget, Destination jmsReplyTo, List<AsyncHandler> asyncHandlers) {

        // Only the exact string "text" gives a String payload; "binary", "byte" or any other value
        // is read as a byte array.
        boolean isTextPayload = ReliableJMSTransportConfiguration.TEXT_MESSAGE_TYPE.equals(reliableJMSTransportConfiguration.getMessageType());
        Object request = null;
        try {
            // The IOException is wrapped unchecked because the onClose callback that leads here
            // cannot throw checked exceptions.
            request = retrieveRequestFromStream(out, isTextPayload);
        } catch (IOException ioe) {
            throw new IllegalStateException(ioe);
        }

        Exchange exchange = out.getExchange();
        Message cxfMessage = exchange.getOutMessage();
        boolean isFaultMessage = false;
        // With no out message, only a fault marked CHECKED_APPLICATION_FAULT is sent; any other
        // fault mode leaves cxfMessage null and nothing goes out.
        if (cxfMessage == null) {
            Message faultMessage = exchange.getOutFaultMessage();
            if (faultMessage != null) {
                FaultMode faultMode = faultMessage.get(FaultMode.class);
                if (faultMode == FaultMode.CHECKED_APPLICATION_FAULT) {
                    cxfMessage = faultMessage;
                    isFaultMessage = true;
                }
            }
        }

        if (cxfMessage == null) {
            LOG.fine("No output message for the selected operation, so we don't send any message back");
            return;
        }

        Message inMsg = exchange.getInMessage();
        Message outbMsg = exchange.getOutMessage();
        // An exchange with an out message but no in message is a client request whose reply
        // arrives later. This block gives the waiting call a default result: a method returning
        // int gets Integer 0 as the content of a new in message. For object or void return types
        // props stays empty and no in message is created. The invocation context, its
        // RequestContext and the Method must all be present, or a ConfigurationException is
        // thrown.
        if (inMsg == null && outbMsg != null) {
            // No in message yet: for primitive return types, set a default return value
            // as the content of a new in message of the exchange.
            @SuppressWarnings("unchecked")
            Map<String, Object> invContextMap =
                    CastUtils.cast((Map)outbMsg.get(Message.INVOCATION_CONTEXT));
            if (invContextMap == null) {
                org.apache.cxf.common.i18n.Message msg =
                        new org.apache.cxf.common.i18n.Message("No Invocation context found in the out message '" + outbMsg + "'.", getLogger());

                throw new ConfigurationException(msg);
            }

            @SuppressWarnings("unchecked")
            Map<String, Object> requestContextMap =
                    CastUtils.cast((Map)invContextMap.get("RequestContext"));
            if (requestContextMap == null) {
                org.apache.cxf.common.i18n.Message msg =
                        new org.apache.cxf.common.i18n.Message("No requestContext found in the invocation context '"
                                                               + invContextMap + "'.",
                                                               getLogger());

                throw new ConfigurationException(msg);
            }

            Method method = (Method)requestContextMap.get(Method.class.getName());
            if (method == null) {
                org.apache.cxf.common.i18n.Message msg =
                        new org.apache.cxf.common.i18n.Message("No method found in the request context '"
                                                               + requestContextMap + "'.",
                                                               getLogger());
                throw new ConfigurationException(msg);
            }

            Class<?> invClass = method.getReturnType();
            List<Object> props = new ArrayList<Object>();

            if (boolean.class.equals(invClass)) {
                props.add(Boolean.FALSE);
            } else if (byte.class.equals(invClass)) {
                props.add(Byte.valueOf((byte) 0));
            } else if (char.class.equals(invClass)) {
                props.add(Character.valueOf((char) 0));
            } else if (short.class.equals(invClass)) {
                props.add(Short.valueOf((short) 0));
            } else if (int.class.equals(invClass)) {
                props.add(Integer.valueOf(0));
            } else if (long.class.equals(invClass)) {
                props.add(Long.valueOf(0));
            } else if (float.class.equals(invClass)) {
                props.add(Float.valueOf(0));
            } else if (double.class.equals(invClass)) {
                props.add(Double.valueOf(0));
            }

            // The exchange only receives an in message when the return type is one of the eight
            // primitive types.
            if (props.size() > 0) {
             // update the inMessage in exchange
                inMsg = new MessageImpl();
                inMsg.setContent(List.class, props);
                exchange.setInMessage(inMsg);
            }
        }

        // A text JMS payload cannot carry MTOM attachments, so the send is refused when MTOM is
        // enabled and at least one attachment exists.
        if (isTextPayload
            && MessageUtils.isTrue(cxfMessage.getContextualProperty(Message.MTOM_ENABLED))
            && cxfMessage.getAttachments() != null
            && cxfMessage.getAttachments().size() > 0) {
            org.apache.cxf.common.i18n.Message msg =
                    new org.apache.cxf.common.i18n.Message("INVALID_MESSAGE_TYPE", getLogger());
            throw new ConfigurationException(msg);
        }

        // The handlers see the correlation id and the WSDL service, interface, port and operation
        // before the JMS send, so the context is saved even if the send then fails; every handler
        // receives the same ContextInfo instance.
        if (asyncHandlers != null) {
            ContextInfo ci = new ContextInfo();
            ci.setCorrelationID(correlationID);
            ci.setWsdlService((QName)exchange.get(Message.WSDL_SERVICE));
            ci.setWsdlInterface((QName)exchange.get(Message.WSDL_INTERFACE));
            ci.setWsdlPort((QName)exchange.get(Message.WSDL_PORT));
            ci.setWsdlOperation((QName)exchange.get(Message.WSDL_OPERATION));
            for (AsyncHandler ah : asyncHandlers) {
                ah.saveContext(ci);
            }
        }

        Connection connection = null;
        Session session = null;
        MessageProducer producer = null;
        javax.jms.Message message = null;

        try {
            // A non-transacted, auto-acknowledged session on a fresh connection serves this single
            // send; the finally block releases all of it.
            connection = reliableJMSTransportConfiguration.getConnectionFactory().createConnection();
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            // A default JMSConfiguration is passed in, so the message type, reply destination and
            // correlation id come from this method's arguments.
            JMSConfiguration jmsConfig = new JMSConfiguration();
            message =
                    JMSUtils.buildJMSMessageFromCXFMessage(jmsConfig, cxfMessage, request, reliableJMSTransportConfiguration.getMessageType(),
                                                           session, jmsReplyTo, correlationID);

            // For a fault, the operation QName of the in message is copied as a string property
            // named by Message.WSDL_OPERATION.
            if (isFaultMessage) {
                message.setStringProperty(Message.WSDL_OPERATION, ((QName) inMsg.get(Message.WSDL_OPERATION)).toString());
            }

            producer = session.createProducer(jmsTarget);
            producer.send(message);

        } catch (JMSException ex) {
            // JMSException is rethrown unchecked, so it reaches the caller of onClose.
            throw new IllegalStateException("Cannot send the message", ex);
        } finally {
            // The producer, session and connection are closed in that order, each in its own try,
            // so a failure while closing one is only logged and the later ones are still closed.
            if (producer != null) {
                try {
                    producer.close();
                } catch (JMSException e) {
                    getLogger().log(Level.SEVERE, "Unable to close message producer", e);
                }
            }
            try {
                if (session != null) {
                    session.close();
                }
            } catch (JMSException e) {
                getLogger().log(Level.SEVERE, "Unable to close session", e);
            }
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (JMSException e) {
                getLogger().log(Level.SEVERE, "Unable to close connection", e);
            }
        }
    }

    /**
     * Converts the message back to a String or byte[] such that it can be used by JMSUtils.buildJMSMessageFromCXFMessage(..)
     */
    protected Object retrieveRequestFromStream(CachedOutputStream outStream, boolean isTextPayload) throws IOException {
        // Text payloads are copied out of the cache through writeCacheTo into a builder sized 2048
        // at first; any other payload is read with getBytes.
        Object request = null;
        try {
            if (isTextPayload) {
                StringBuilder builder = new StringBuilder(2048);
                outStream.writeCacheTo(builder);
                request = builder.toString();
            } else {
                request = outStream.getBytes();
            }
        } catch (IOException ex) {
            throw new IOException("Error creating request Object from Message content, exception " + ex);
        }
        // The check skips building the log string when FINE logging is off.
        if (getLogger().isLoggable(Level.FINE)) {
            getLogger().log(Level.FINE, "Payload to be sent out is :[" + request + "]");
        }
        return request;
    }


    /**
     * The counter in hex is left-padded with zeros to sixteen digits after the 32-character
     * prefix, giving 48 characters. For example, counter 1 gives "1" plus 15 zeros of padding, and
     * counter 255 gives "ff" plus 14 zeros.
     */
    protected String createCorrelationId() {
        long i = messageCount.incrementAndGet();
        String index = Long.toHexString(i);
        StringBuilder id = new StringBuilder(this.id);
        id.append(CORRELATION_ID_PADDING, 0, 16 - index.length());
        id.append(index);
        return id.toString();
    }


    /**
     * sendMessage and retrieveRequestFromStream log through this method rather than through LOG
     * directly.
     */
    protected Logger getLogger() {
        return LOG;
    }

}
