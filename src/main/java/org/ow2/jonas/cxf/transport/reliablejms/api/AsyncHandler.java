package org.ow2.jonas.cxf.transport.reliablejms.api;

/**
 * Handler called by the conduit before a client request is sent, so that the later reply can be
 * matched with the request's context.
 */
public interface AsyncHandler {

    /**
     * @param contextInfo
     *            context of the request about to be sent
     */
    void saveContext(ContextInfo contextInfo);
}
