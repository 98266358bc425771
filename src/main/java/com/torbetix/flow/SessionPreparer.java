package com.torbetix.flow;

import com.torbetix.transaction.TransactionData;

/**
 * Resets the retry state of a transaction and returns the rendered result,
 * marked as failed.
 */
public class SessionPreparer {

  public TransactionData prepare(TransactionData transaction) {

    // Acts only when retry is allowed. With keys loaded, retry is turned off. Otherwise the count
    // becomes 5 and KSN, card data and sequence number are cleared.
    if (transaction.isRetryAllowed()) {
      if (transaction.isKeysLoaded()) {
        transaction.setRetryAllowed(false);
      } else {
        transaction.setRetryAllowed(true);
        transaction.setRetryCount(5);
        transaction.setKsn("");
        transaction.setCardData("");
        transaction.setSequenceNumber(0);
      }
    }

    ReceiptRenderer rr = new ReceiptRenderer();
    TransactionData receipt = rr.generateReceipt(transaction);
    // The returned receipt is always marked failed with code 128.
    receipt.fail(128);

    return receipt;

  }
}
