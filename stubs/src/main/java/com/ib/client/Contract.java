/*
 * Keeps only six fields, unlike the TWS API Contract, which also holds strike, multiplier and many
 * more.
 */
package com.ib.client;

/**
 * Stand-in for the TWS API contract: what a request asks for and what a contract detail tells.
 */
public class Contract {
    private int conid;
    private String symbol;
    private Types.SecType secType;
    private String expiry;
    private String exchange;
    private String currency;

    public int conid() {
        return conid;
    }

    public void conid(int conid) {
        this.conid = conid;
    }

    public String symbol() {
        return symbol;
    }

    public void symbol(String symbol) {
        this.symbol = symbol;
    }

    public Types.SecType secType() {
        return secType;
    }

    public void secType(Types.SecType secType) {
        this.secType = secType;
    }

    public String expiry() {
        return expiry;
    }

    public void expiry(String expiry) {
        this.expiry = expiry;
    }

    public String exchange() {
        return exchange;
    }

    public void exchange(String exchange) {
        this.exchange = exchange;
    }

    public String currency() {
        return currency;
    }

    public void currency(String currency) {
        this.currency = currency;
    }
}
