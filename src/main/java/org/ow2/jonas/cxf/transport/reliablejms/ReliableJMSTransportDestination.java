package org.ow2.jonas.cxf.transport.reliablejms;

import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.jms.Session;

import org.apache.cxf.Bus;
import org.apache.cxf.common.logging.LogUtils;
import org.apache.cxf.interceptor.OneWayProcessorInterceptor;
import org.apache.cxf.message.ExchangeImpl;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageImpl;
import org.apache.cxf.service.model.EndpointInfo;
import org.apache.cxf.transport.AbstractDestination;
import org.apache.cxf.transport.Conduit;
import org.apache.cxf.transport.Destination;
import org.apache.cxf.transport.DestinationWithEndpoint;
import org.apache.cxf.transport.jms.JMSUtils;
import org.apache.cxf.wsdl.EndpointReferenceUtils;

/**
 * Reliable JMS transport destination class. This class is responsible for
 * creating CXF services that listen for incoming messages from Reliable JMS
 * transport stack.
 */
public class ReliableJMSTransportDestination extends AbstractDestination implements Destination, DestinationWithEndpoint,
        MessageListener {

    private static final Logger LOG = LogUtils.getL7dLogger(ReliableJMSTransportDestination.class);

    private ReliableJMSTransportConfiguration reliableJMSTransportConfiguration = null;

    private ReliableJMSTransportModeType mode = null;

    private Connection connection = null;

    /**
     * Reliable JMS transport destination constructor.
     *
     * @param mode
     *            mode in which will be instantiated which transport destination
     * @param bus
     *            service bus
     * @param endpointInfo
     *            endpoint info of the listener CXF service
     * @param reliableJMSTransportConfiguration
     *            Reliable JMS Transport configuration
     */
    public ReliableJMSTransportDestination(ReliableJMSTransportModeType mode,
            Bus bus, EndpointInfo endpointInfo,
            ReliableJMSTransportConfiguration reliableJMSTransportConfiguration) {
        // getTargetReference is called before this object's fields are set.
        super(bus, getTargetReference(endpointInfo, bus), endpointInfo);
        this.reliableJMSTransportConfiguration = reliableJMSTransportConfiguration;
        this.mode = mode;
        // One-way messages are processed on the thread that received them, not handed off to
        // another thread.
        endpointInfo.setProperty(OneWayProcessorInterceptor.USE_ORIGINAL_THREAD, Boolean.TRUE);
    }

    /**
     * @see org.apache.cxf.transport.AbstractDestination#getInbuiltBackChannel(org.apache.cxf.message.Message).
     * @param message
     *            message
     * @return instance of the transport conduit with an anonymous address, or null for a one-way
     *         exchange, which sends nothing back
     */
    protected Conduit getInbuiltBackChannel(Message message) {
        if (message.getExchange().isOneWay()) {
            return null;
        }
        // Each other call creates a new conduit with this destination's mode, so each back channel has
        // its own correlation id prefix and counter. In SERVER_ENDPOINT mode the conduit sends to
        // the inbound message's JMSReplyTo. The anonymous address is not used for that.
        return new ReliableJMSTransportConduit(this.mode,
                EndpointReferenceUtils.getAnonymousEndpointReference(),
                reliableJMSTransportConfiguration);
    }

    /**
     * Starts listening on the configuration's queue, once the server sets the message observer.
     */
    @Override
    protected void activate() {
        try {
            connection = reliableJMSTransportConfiguration.getConnectionFactory().createConnection();
            Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            session.createConsumer(reliableJMSTransportConfiguration.getQueue()).setMessageListener(this);
            connection.start();
        } catch (JMSException ex) {
            throw new IllegalStateException("Cannot listen on the queue", ex);
        }
    }

    /**
     * Stops listening, once the server removes the message observer.
     */
    @Override
    protected void deactivate() {
        try {
            connection.close();
        } catch (JMSException e) {
            getLogger().log(Level.SEVERE, "Unable to close connection", e);
        }
    }

    /**
     * Hands a received JMS message to the message observer. The back channel conduit reads the
     * correlation id and the reply destination back under the keys set here.
     *
     * @param jmsMessage
     *            received JMS message
     */
    public void onMessage(javax.jms.Message jmsMessage) {
        MessageImpl inMessage = new MessageImpl();
        new ExchangeImpl().setInMessage(inMessage);
        try {
            JMSUtils.retrieveAndSetPayload(inMessage, jmsMessage, null);
            inMessage.put("CorrelationID", jmsMessage.getJMSCorrelationID());
            inMessage.put("JMSReplyTo", jmsMessage.getJMSReplyTo());
        } catch (JMSException | UnsupportedEncodingException ex) {
            throw new IllegalStateException("Cannot read the message", ex);
        }
        inMessage.setDestination(this);
        incomingObserver.onMessage(inMessage);
    }

    protected Logger getLogger() {
        return LOG;
    }

    /**
     * Returns the Reliable JMS transport configuration.
     *
     * @return the Reliable JMS transport configuration
     */
    public ReliableJMSTransportConfiguration getConfiguration() {
        return this.reliableJMSTransportConfiguration;
    }

    /**
     * Returns the mode of the transport destination.
     *
     * @return the mode of the transport destination
     */
    public ReliableJMSTransportModeType getMode() {
        // The same mode is passed to every back channel conduit this destination creates.
        return this.mode;
    }

}
