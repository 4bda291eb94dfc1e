package com.ib.client;

/**
 * Stand-in for the TWS API contract details: one contract the gateway found for a request.
 */
public class ContractDetails {
    private final Contract contract;

    public ContractDetails(Contract contract) {
        this.contract = contract;
    }

    public Contract contract() {
        return contract;
    }
}
