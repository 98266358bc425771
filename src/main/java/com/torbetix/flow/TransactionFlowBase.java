/*
 * Abstract process base that also keeps the TransactionData passed to its constructor in a
 * package-visible field, for subclasses such as TransactionFlow.
 */
package com.torbetix.flow;

import com.torbetix.core.Connection;
import com.torbetix.mpos.core.BaseProcess;
import com.torbetix.transaction.TransactionData;

public abstract class TransactionFlowBase extends BaseProcess {

    TransactionData transaction;

    public TransactionFlowBase(Connection channel, TransactionData transaction) {
        super(channel, transaction);
        this.transaction = transaction;
    }
}
