/*
 * Creates the client and server ends of the Reliable JMS transport on a CXF bus. The constructor
 * passes the single transport id and the bus to the CXF base class, which is how client and server
 * factory beans that set this id find the factory. The configuration given once is handed
 * unchanged to every conduit and destination made. Clients get a conduit in CLIENT_SENDER mode
 * aimed at the endpoint reference, and servers get a destination in SERVER_ENDPOINT mode bound to
 * the endpoint info and the bus.
 */
package org.ow2.jonas.cxf.transport.reliablejms;

import java.io.IOException;
import java.util.Collections;

import org.apache.cxf.Bus;
import org.apache.cxf.service.model.EndpointInfo;
import org.apache.cxf.transport.AbstractTransportFactory;
import org.apache.cxf.transport.Conduit;
import org.apache.cxf.transport.ConduitInitiator;
import org.apache.cxf.transport.Destination;
import org.apache.cxf.transport.DestinationFactory;
import org.apache.cxf.ws.addressing.EndpointReferenceType;

/**
 * Reliable JMS transport factory. It registers itself on the bus under {@link #TRANSPORT_ID}, and
 * gives clients sender conduits and servers endpoint destinations, all sharing its configuration.
 */
public class ReliableJMSTransportFactory extends AbstractTransportFactory implements ConduitInitiator, DestinationFactory {

    /**
     * Id that JaxWsProxyFactoryBean and JaxWsServerFactoryBean pass to setTransportId to select
     * this transport.
     */
    public static final String TRANSPORT_ID = "urn:reliablejms:transport";

    private ReliableJMSTransportConfiguration reliableJMSTransportConfiguration = null;

    /**
     * Reliable JMS transport factory constructor.
     *
     * @param bus
     *            bus the factory registers itself on
     * @param reliableJMSTransportConfiguration
     *            Reliable JMS Transport configuration
     */
    public ReliableJMSTransportFactory(Bus bus, ReliableJMSTransportConfiguration reliableJMSTransportConfiguration) {
        super(Collections.singletonList(TRANSPORT_ID), bus);
        this.reliableJMSTransportConfiguration = reliableJMSTransportConfiguration;
    }

    public Conduit getConduit(EndpointInfo targetInfo) throws IOException {
        // The one-argument form takes its target from the endpoint info itself.
        return getConduit(targetInfo, targetInfo.getTarget());
    }

    public Conduit getConduit(EndpointInfo localInfo, EndpointReferenceType target) throws IOException {
        return new ReliableJMSTransportConduit(ReliableJMSTransportModeType.CLIENT_SENDER, target,
                reliableJMSTransportConfiguration);
    }

    public Destination getDestination(EndpointInfo endpointInfo) throws IOException {
        return new ReliableJMSTransportDestination(ReliableJMSTransportModeType.SERVER_ENDPOINT, bus, endpointInfo,
                reliableJMSTransportConfiguration);
    }
}
