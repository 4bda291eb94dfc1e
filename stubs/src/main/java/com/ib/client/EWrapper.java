package com.ib.client;

/**
 * Stand-in for the TWS API callbacks that the reader hands the gateway's messages to.
 */
public interface EWrapper {
    void nextValidId(int orderId);

    void contractDetails(int reqId, ContractDetails contractDetails);

    void contractDetailsEnd(int reqId);

    void error(int id, int errorCode, String errorMsg);
}
