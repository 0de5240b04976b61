/*
 * Runs the whole transport in one process. It sets up an in-VM broker and a configuration naming
 * the request and reply queues, with the message type taken from the first argument. A handler
 * stores each sent request's context by correlation id, and a server and a client share one bus
 * through the transport id. Each remaining argument is sent as a one-way log and as a length call,
 * whose immediate return value is printed. The replies are then read from the reply queue for up
 * to ten seconds and matched to the saved contexts. Shutdown closes the JMS connection, then the
 * bus, then the broker.
 */
package org.ow2.jonas.cxf.transport.reliablejms;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.BytesMessage;
import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.message.Message;
import org.ow2.jonas.cxf.transport.reliablejms.api.AsyncHandler;
import org.ow2.jonas.cxf.transport.reliablejms.api.ContextInfo;

/**
 * Example host, not a test: it stands in for the application server that loads the transport, and
 * its embedded non-persistent ActiveMQ broker stands in for the production JMS server.
 *
 * Arguments: the message type (text, byte or binary), then texts handed to both operations of
 * {@link TextService}: length, which is answered later on the reply queue, and the one-way log.
 */
public final class ReliableJMSExample {

    private ReliableJMSExample() {
    }

    public static void main(String[] args) throws Exception {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("example");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
        ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory("vm://example?create=false");
        Queue requests = new ActiveMQQueue("example.requests");
        Queue replies = new ActiveMQQueue("example.replies");

        // Keyed by correlation id, so each reply read later can be matched to the request it
        // answers.
        final Map<String, ContextInfo> contexts = new ConcurrentHashMap<String, ContextInfo>();
        ReliableJMSTransportConfiguration configuration = new ReliableJMSTransportConfiguration();
        configuration.setConnectionFactory(connectionFactory);
        configuration.setQueue(requests);
        configuration.setTargetDestination(requests);
        configuration.setReplyToDestination(replies);
        // args[0] must be present; with no arguments this line throws
        // ArrayIndexOutOfBoundsException.
        configuration.setMessageType(args[0]);
        configuration.setAsyncHandlers(Collections.<AsyncHandler>singletonList(new AsyncHandler() {
            public void saveContext(ContextInfo contextInfo) {
                contexts.put(contextInfo.getCorrelationID(), contextInfo);
                System.out.println("client: saved context " + contextInfo.getCorrelationID() + " of "
                        + contextInfo.getWsdlOperation() + " on " + contextInfo.getWsdlPort());
            }
        }));

        Bus bus = BusFactory.newInstance().createBus();
        // The factory is not kept: constructing it registers it on the bus, and both factory beans
        // below find it there by the transport id.
        new ReliableJMSTransportFactory(bus, configuration);
        JaxWsServerFactoryBean serverFactory = new JaxWsServerFactoryBean();
        serverFactory.setBus(bus);
        serverFactory.setServiceBean(new TextServiceImpl());
        serverFactory.setTransportId(ReliableJMSTransportFactory.TRANSPORT_ID);
        serverFactory.setAddress("reliablejms:example.requests");
        serverFactory.create();
        JaxWsProxyFactoryBean clientFactory = new JaxWsProxyFactoryBean();
        clientFactory.setBus(bus);
        clientFactory.setTransportId(ReliableJMSTransportFactory.TRANSPORT_ID);
        clientFactory.setAddress("reliablejms:example.requests");
        TextService client = clientFactory.create(TextService.class);

        Connection connection = connectionFactory.createConnection();
        connection.start();
        // The reply queue is read by a separate plain JMS consumer, because the client's calls
        // return before their replies arrive.
        MessageConsumer consumer = connection.createSession(false, Session.AUTO_ACKNOWLEDGE).createConsumer(replies);

        // the service takes the requests in order, so each one-way log has run before the next reply
        for (int i = 1; i < args.length; i++) {
            client.log(args[i]);
            System.out.println("client: length(\"" + args[i] + "\") returned at once " + client.length(args[i]));
        }

        // each length call gets one reply; the one-way log calls get none
        long deadline = System.currentTimeMillis() + 10000;
        for (int i = 1; i < args.length && System.currentTimeMillis() < deadline; i++) {
            // Math.max keeps the timeout at least 1 ms, because receive(0) waits forever when the
            // deadline has just passed.
            javax.jms.Message reply = consumer.receive(Math.max(1, deadline - System.currentTimeMillis()));
            if (reply == null) {
                // A missing reply ends the loop early instead of waiting for the rest.
                break;
            }
            // context is null when no handler saved one for this correlation id, and the print
            // then shows "no saved context".
            ContextInfo context = contexts.get(reply.getJMSCorrelationID());
            // A reply carrying the WSDL_OPERATION string property is reported as a fault, the same
            // way the tests recognise declared-fault replies.
            System.out.println("reply " + reply.getJMSCorrelationID() + " of "
                    + (context == null ? "no saved context" : context.getWsdlOperation()) + ": "
                    + reply.getClass().getSimpleName() + ", fault "
                    + (reply.getStringProperty(Message.WSDL_OPERATION) != null) + ", body " + body(reply));
        }

        connection.close();
        bus.shutdown(true);
        broker.stop();
    }

    /**
     * Decodes the body as UTF-8 according to the message class. A TextMessage is returned as is,
     * and an ObjectMessage is expected to hold a byte array. Anything else is cast to BytesMessage
     * and read whole, using its body length.
     */
    private static String body(javax.jms.Message reply) throws Exception {
        if (reply instanceof TextMessage) {
            return ((TextMessage) reply).getText();
        }
        if (reply instanceof ObjectMessage) {
            return new String((byte[]) ((ObjectMessage) reply).getObject(), "UTF-8");
        }
        byte[] bytes = new byte[(int) ((BytesMessage) reply).getBodyLength()];
        ((BytesMessage) reply).readBytes(bytes);
        return new String(bytes, "UTF-8");
    }
}
