/*
 * Plain holder that an AsyncHandler receives: every field starts null and is filled through its
 * setter, with no check on the values.
 */
package org.ow2.jonas.cxf.transport.reliablejms.api;

import javax.xml.namespace.QName;

/**
 * Context of a sent request: its JMS correlation id and the WSDL names of its exchange.
 */
public class ContextInfo {

    /**
     * Correlation id the request carried; the example host keys its saved contexts by it and looks
     * them up again with each reply's correlation id.
     */
    private String correlationID = null;

    private QName wsdlService = null;

    private QName wsdlInterface = null;

    private QName wsdlPort = null;

    /**
     * Qualified name of the operation called, for example {namespace}length in the tests.
     */
    private QName wsdlOperation = null;

    public String getCorrelationID() {
        return correlationID;
    }

    public void setCorrelationID(String correlationID) {
        this.correlationID = correlationID;
    }

    public QName getWsdlService() {
        return wsdlService;
    }

    public void setWsdlService(QName wsdlService) {
        this.wsdlService = wsdlService;
    }

    public QName getWsdlInterface() {
        return wsdlInterface;
    }

    public void setWsdlInterface(QName wsdlInterface) {
        this.wsdlInterface = wsdlInterface;
    }

    public QName getWsdlPort() {
        return wsdlPort;
    }

    public void setWsdlPort(QName wsdlPort) {
        this.wsdlPort = wsdlPort;
    }

    public QName getWsdlOperation() {
        return wsdlOperation;
    }

    public void setWsdlOperation(QName wsdlOperation) {
        this.wsdlOperation = wsdlOperation;
    }
}
