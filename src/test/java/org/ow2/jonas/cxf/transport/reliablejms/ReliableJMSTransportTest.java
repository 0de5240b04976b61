/*
 * Runs a JAX-WS client over the transport on a bus created for each test, plus a server where a
 * test needs one, and checks the JMS messages on the broker's queues directly. The @Before method
 * adds the request queue and a handler that records every saved context to the base-class
 * configuration, then registers the factory and builds the client. Only tests that call
 * startServer run a service, so the others can read requests off the queue before anything
 * consumes them. The bus is shut down after each test.
 */
package org.ow2.jonas.cxf.transport.reliablejms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.BytesMessage;
import javax.jms.TextMessage;
import javax.xml.namespace.QName;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.message.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.ow2.jonas.cxf.transport.reliablejms.api.AsyncHandler;
import org.ow2.jonas.cxf.transport.reliablejms.api.ContextInfo;

/**
 * What the transport does, seen through a JAX-WS client and service on one bus that pick it by its id.
 */
public class ReliableJMSTransportTest extends JmsTestBase {

    /**
     * Namespace of the expected WSDL service, interface, port and operation names of TextService.
     */
    private static final String NS = "http://reliablejms.transport.cxf.jonas.ow2.org/";

    /**
     * Filled in send order by the handler, so contexts.get(0) holds the first request's context.
     */
    private final List<ContextInfo> contexts = new CopyOnWriteArrayList<ContextInfo>();

    private final TextServiceImpl service = new TextServiceImpl();

    private Bus bus;

    private TextService client;

    @Before
    public void startTransport() {
        configuration.setQueue(requests);
        configuration.setAsyncHandlers(Collections.<AsyncHandler>singletonList(new AsyncHandler() {
            public void saveContext(ContextInfo contextInfo) {
                contexts.add(contextInfo);
            }
        }));
        bus = BusFactory.newInstance().createBus();
        new ReliableJMSTransportFactory(bus, configuration);
        JaxWsProxyFactoryBean clientFactory = new JaxWsProxyFactoryBean();
        clientFactory.setBus(bus);
        clientFactory.setTransportId(ReliableJMSTransportFactory.TRANSPORT_ID);
        clientFactory.setAddress("reliablejms:requests");
        client = clientFactory.create(TextService.class);
    }

    @After
    public void stopTransport() {
        bus.shutdown(true);
    }

    private Server startServer() {
        JaxWsServerFactoryBean serverFactory = new JaxWsServerFactoryBean();
        serverFactory.setBus(bus);
        serverFactory.setServiceBean(service);
        serverFactory.setTransportId(ReliableJMSTransportFactory.TRANSPORT_ID);
        // Same address as the client, so the service takes the requests the client sends.
        serverFactory.setAddress("reliablejms:requests");
        return serverFactory.create();
    }

    @Test
    public void eachCallIsOneMessageWithReplyToAndCountedCorrelationId() throws Exception {
        client.length("hello");
        client.length("world");
        // No server runs here, so both requests stay on the queue and are read back in send order.
        TextMessage first = (TextMessage) receive(requests, 2000);
        TextMessage second = (TextMessage) receive(requests, 2000);
        assertTrue(first.getText(), first.getText().contains(">hello</arg0>"));
        assertEquals(replies, first.getJMSReplyTo());
        // The correlation id is a 32-character lowercase hex prefix followed by a 16-digit
        // counter. The prefix stays the same, and the counter reads 0000000000000001 for the first
        // call and 0000000000000002 for the second.
        String prefix = first.getJMSCorrelationID().substring(0, 32);
        assertTrue(prefix, prefix.matches("[0-9a-f]{32}"));
        assertEquals(prefix + "0000000000000001", first.getJMSCorrelationID());
        assertEquals(prefix + "0000000000000002", second.getJMSCorrelationID());
    }

    @Test
    public void byteMessageTypeSendsTheRawBytes() throws Exception {
        // Set after the client is built; the test expects the next send to use it.
        configuration.setMessageType(ReliableJMSTransportConfiguration.BYTE_MESSAGE_TYPE);
        client.length("hello");
        BytesMessage message = (BytesMessage) receive(requests, 2000);
        byte[] body = new byte[(int) message.getBodyLength()];
        message.readBytes(body);
        assertTrue(new String(body, "UTF-8").contains(">hello</arg0>"));
    }

    @Test
    public void handlersSaveTheContextOfTheSentRequest() throws Exception {
        client.length("hello");
        javax.jms.Message sent = receive(requests, 2000);
        // Exactly one context, because the handler runs once per request sent.
        assertEquals(1, contexts.size());
        ContextInfo context = contexts.get(0);
        assertEquals(sent.getJMSCorrelationID(), context.getCorrelationID());
        assertEquals(new QName(NS, "TextServiceService"), context.getWsdlService());
        assertEquals(new QName(NS, "TextService"), context.getWsdlInterface());
        assertEquals(new QName(NS, "TextServicePort"), context.getWsdlPort());
        assertEquals(new QName(NS, "length"), context.getWsdlOperation());
    }

    @Test
    public void callsReturnAtOnceWithoutTheReply() throws Exception {
        // The calls do not wait for a reply, so length returns the int default 0 and upper returns
        // null.
        assertEquals(0, client.length("hello"));
        assertNull(client.upper("hello"));
    }

    @Test
    public void serverRepliesToReplyToWithTheRequestCorrelationId() throws Exception {
        startServer();
        client.length("hello");
        TextMessage reply = (TextMessage) receive(replies, 5000);
        assertEquals(contexts.get(0).getCorrelationID(), reply.getJMSCorrelationID());
        assertTrue(reply.getText(), reply.getText().contains("<return>5</return>"));
        // The server consumed the request, so the request queue is empty afterwards.
        assertNull(receive(requests, 200));
    }

    @Test
    public void onlyDeclaredFaultsAreSentBack() throws Exception {
        startServer();
        client.length("");
        javax.jms.Message fault = receive(replies, 5000);
        // A declared-fault reply carries the operation's qualified name as the WSDL_OPERATION
        // string property.
        assertEquals(new QName(NS, "length").toString(), fault.getStringProperty(Message.WSDL_OPERATION));
        assertTrue(((TextMessage) fault).getText().contains("EmptyTextException"));

        // length(null) makes the implementation throw a NullPointerException, an undeclared fault,
        // and the test expects no reply for it; the one-way log gets no reply either.
        client.length(null);
        client.log("quiet");
        // Polls up to 50 times every 100 ms, about five seconds, until the one-way call reaches
        // the service; since requests are taken in order, the null call has been handled by then.
        for (int i = 0; i < 50 && service.logged.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(Collections.singletonList("quiet"), service.logged);
        assertNull(receive(replies, 500));
    }
}
