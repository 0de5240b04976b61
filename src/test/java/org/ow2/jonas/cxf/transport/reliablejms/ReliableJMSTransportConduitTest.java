/*
 * Exercises the conduit directly, without a service. send builds a fresh CLIENT_SENDER conduit,
 * prepares the message, writes a small XML payload to the stream that prepare left as the message
 * content, then closes it. The clientMessage helpers build a message inside an exchange, with an
 * invocation context in the shape the conduit expects: a RequestContext map holding the called
 * Method under Method's class name. The tests break that shape step by step. assertRefused expects
 * a ConfigurationException whose message begins with the given text.
 */
package org.ow2.jonas.cxf.transport.reliablejms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;

import javax.jms.JMSException;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.management.JMSStatsImpl;
import org.apache.activemq.transport.Transport;
import org.apache.cxf.attachment.AttachmentImpl;
import org.apache.cxf.configuration.ConfigurationException;
import org.apache.cxf.message.Attachment;
import org.apache.cxf.message.ExchangeImpl;
import org.apache.cxf.message.Message;
import org.apache.cxf.message.MessageImpl;
import org.junit.Test;

/**
 * Rules of the conduit, driven the way CXF's sender interceptors drive it: prepare, write, close.
 */
public class ReliableJMSTransportConduitTest extends JmsTestBase {

    private static Message clientMessage(Object invocationContext) {
        Message message = new MessageImpl();
        // setOutMessage ties the message to this exchange, which the conduit's output stream keeps
        // for use at close.
        new ExchangeImpl().setOutMessage(message);
        message.put(Message.INVOCATION_CONTEXT, invocationContext);
        return message;
    }

    private static Message clientMessage() throws NoSuchMethodException {
        Method method = TextService.class.getMethod("upper", String.class);
        return clientMessage(Collections.singletonMap("RequestContext",
                Collections.singletonMap(Method.class.getName(), method)));
    }

    private void send(Message message) throws IOException {
        ReliableJMSTransportConduit conduit =
                new ReliableJMSTransportConduit(ReliableJMSTransportModeType.CLIENT_SENDER, null, configuration);
        conduit.prepare(message);
        // Content can only be written after prepare, because prepare is what places an
        // OutputStream on the message.
        message.getContent(OutputStream.class).write("<hello/>".getBytes("UTF-8"));
        conduit.close(message);
    }

    private void assertRefused(Message message, String text) throws IOException {
        try {
            send(message);
            fail("refused: " + text);
        } catch (ConfigurationException ex) {
            // Only the start of the message is checked, so the conduit may add details after it.
            assertTrue(ex.getMessage(), ex.getMessage().startsWith(text));
        }
    }

    @Test
    public void textMessageWithMtomAttachmentsIsRefusedBeforeSending() throws Exception {
        Message message = clientMessage();
        message.put(Message.MTOM_ENABLED, Boolean.TRUE);
        message.setAttachments(Collections.<Attachment>singletonList(new AttachmentImpl("part")));
        assertRefused(message, "The text message type cannot carry MTOM attachments.");
        // Nothing may reach the request queue, since the refusal comes before any send.
        assertNull(receive(requests, 500));
    }

    @Test
    public void clientExchangeWithoutContextIsRefused() throws Exception {
        // Each case removes one more level: no invocation context, a context with no
        // RequestContext entry, then a RequestContext with no method.
        assertRefused(clientMessage(null), "No Invocation context found");
        assertRefused(clientMessage(new HashMap<String, Object>()), "No requestContext found");
        assertRefused(clientMessage(Collections.singletonMap("RequestContext", new HashMap<String, Object>())),
                "No method found");
    }

    @Test
    public void jmsFailureSurfacesAndOpenedConnectionIsClosed() throws Exception {
        // a second connection with the client id of an open one is refused once it is used
        javax.jms.Connection holder = new ActiveMQConnectionFactory("vm://test?create=false").createConnection();
        holder.setClientID("taken");
        holder.start();
        // The array cell lets the anonymous factory hand out the connection it created, so the
        // test can check afterwards that the conduit closed it.
        final ActiveMQConnection[] opened = new ActiveMQConnection[1];
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory("vm://test?create=false") {
            @Override
            protected ActiveMQConnection createActiveMQConnection(Transport transport, JMSStatsImpl stats)
                throws Exception {
                opened[0] = super.createActiveMQConnection(transport, stats);
                return opened[0];
            }
        };
        // Same client id as holder, so this connection fails once used, and the resulting
        // JMSException must surface as the cause of an IllegalStateException.
        factory.setClientID("taken");
        configuration.setConnectionFactory(factory);
        try {
            send(clientMessage());
            fail("send refused");
        } catch (IllegalStateException ex) {
            assertEquals("Cannot send the message", ex.getMessage());
            assertTrue(ex.getCause() instanceof JMSException);
        }
        assertTrue(opened[0].isClosed());
    }
}
