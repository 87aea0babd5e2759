package com.paxsz.easylink.model;

/**
 * Stand-in for the PAX EasyLink SDK's data model (served by no registry): the two data stores of
 * the pinpad, its configuration (2-byte tags, 1-byte lengths) and the transaction's EMV data
 * (BER-TLV).
 */
public class DataModel {

    public enum DataType {CONFIGURATION_DATA, TRANSACTION_DATA}
}
