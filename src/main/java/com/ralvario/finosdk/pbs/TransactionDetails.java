package com.ralvario.finosdk.pbs;

/**
 * The transaction fields that the request signatures of PbsCommon draw on.
 */
class TransactionDetails {
    String name, from, payer, fullName, txnId, to, amount, mobile;

    TransactionDetails(String name, String from, String payer, String fullName, String txnId, String to, String amount, String mobile) {
        this.name = name;
        this.from = from;
        this.payer = payer;
        this.fullName = fullName;
        this.txnId = txnId;
        this.to = to;
        this.amount = amount;
        this.mobile = mobile;
    }
}
