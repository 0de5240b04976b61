/*
 * Tells a conduit or a destination which side of the exchange it serves.
 */
package org.ow2.jonas.cxf.transport.reliablejms;

/**
 * Modes of the Reliable JMS transport: the client side sends requests, the server endpoint sends
 * replies.
 */
public enum ReliableJMSTransportModeType {

    CLIENT_SENDER,

    SERVER_ENDPOINT
}
