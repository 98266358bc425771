package com.torbetix.transaction;

public class TransactionController {

	/**
	 * Per instance, so a controller built with a null callback makes calls on that instance throw.
	 * A non-null construction sets it to 0.
	 */
	private int status = -1;
	private TransactionCallback listener = null;

	/*
	 * TransactionController constructor; a null callback marks the
	 * controller as unusable so every later call throws.
	 * 
	 * @param TransactionCallback object
	 */
	public TransactionController(TransactionCallback callback) {
		if (callback != null) {
			this.listener = callback;
			status = 0;
		} else
			status = 130;
	}

	/*
	 * This method initiates the transaction process
	 * 
	 * @param Transaction object
	 */
	public void begin(Transaction t) {
		if (status == 130 || t == null)
			throw new IllegalArgumentException();
		if (listener != null)
			listener.onBegin(t);
	}

	/*
	 * This method is invoked to complete the transaction
	 * 
	 * @param Transaction object
	 */
	public void complete(Transaction t) {
		if (status == 130 || t == null)
			throw new IllegalArgumentException();
		if (listener != null)
			listener.onComplete(t);
	}

	/*
	 * This method passes the transaction to the finish callback
	 * 
	 * @param Transaction object
	 */
	public void finish(Transaction t) {
		if (status == 130 || t == null)
			throw new IllegalArgumentException();
		if (listener != null)
			listener.onFinish(t);
	}

	/*
	 * This method aborts the current transaction
	 * 
	 * @param Transaction object
	 */
	public void abort(Transaction t) {
		if (status == 130 || t == null)
			throw new IllegalArgumentException();
		if (listener != null)
			listener.onAbort(t);
	}

	/*
	 * This method provides the means to authorise the current transaction.
	 * Without a reference and data the state is set to 147 instead.
	 * 
	 * @param Transaction object
	 */
	public void authorise(Transaction t) {
		if (status == 130 || t == null)
			throw new IllegalArgumentException();
		// Needs both a non-empty reference and non-empty data. Otherwise state 147 is set, which
		// notifies the transaction's listeners.
		if (t.getReference() != null && t.getReference().length() > 0) {
			if(t.getData()!=null && t.getData().length>0) {
				listener.onAuthorise(t);
			} else {
				t.setState(147);
			}
		} else
			t.setState(147);
	}

	/*
	 * This method provides the means to cancel the current transaction.
	 * 
	 * @param Transaction object
	 */
	public void cancel(Transaction transaction) {
		if (status == 130 || transaction == null)
			throw new IllegalArgumentException();
		if (listener != null)
			listener.onCancel(transaction);
	}
	
	/*
	 * This method initiates the transaction process with a flag when a
	 * payload is present, otherwise the state is set to 147
	 */
	public void beginWithFlag(Transaction transaction) {
		if (status == 130 || transaction == null)
			throw new IllegalArgumentException();
		// A zero or negative payload length sets state 147 instead of calling back.
		if (transaction.getPayloadLength() > 0) {
			if (listener != null)
				listener.onBeginWithFlag(transaction, (byte) 0x01);
		} else {
			transaction.setState(147);
		}
	}
}
