/*
 * Gives every JMS test a fresh broker. The @Before method starts an in-VM broker named test,
 * connects to it, creates the requests and replies queues, and points the shared configuration at
 * them. The @After method closes the connection before stopping the broker. Subclasses change the
 * configuration further in their own @Before methods, which JUnit runs after this one.
 */
package org.ow2.jonas.cxf.transport.reliablejms;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.After;
import org.junit.Before;

/**
 * Embedded non-persistent ActiveMQ broker, a transport configuration on it and a plain JMS session
 * that reads the queues.
 */
public abstract class JmsTestBase {

    protected BrokerService broker;

    protected Connection connection;

    protected Session session;

    protected Queue requests;

    protected Queue replies;

    /**
     * Created with each test instance, so settings made by one test never carry over to the next.
     */
    protected ReliableJMSTransportConfiguration configuration = new ReliableJMSTransportConfiguration();

    @Before
    public void startBroker() throws Exception {
        broker = new BrokerService();
        broker.setBrokerName("test");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
        // create=false makes the connection reach the broker just started instead of creating
        // another embedded broker.
        ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory("vm://test?create=false");
        connection = connectionFactory.createConnection();
        connection.start();
        session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
        requests = session.createQueue("requests");
        replies = session.createQueue("replies");
        configuration.setConnectionFactory(connectionFactory);
        configuration.setTargetDestination(requests);
        configuration.setReplyToDestination(replies);
    }

    @After
    public void stopBroker() throws Exception {
        connection.close();
        broker.stop();
    }

    /**
     * @return the next message of the queue, or null when none comes within the timeout
     */
    protected javax.jms.Message receive(Queue queue, long timeout) throws JMSException {
        // A consumer is opened for each call and closed afterwards, so no consumer stays on the
        // queue and takes messages meant for later receives.
        MessageConsumer consumer = session.createConsumer(queue);
        try {
            return consumer.receive(timeout);
        } finally {
            consumer.close();
        }
    }
}
