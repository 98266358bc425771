/*
 * Sets the device clock from a Calendar. start registers retryTimer as a response listener, arms a
 * 60-second timeout and sends one SystemClockCommand whose payload is a 224 TLV holding a date
 * node and a time node. onResponse, onTimeout and onStateChanged (on channel state 0) each remove
 * the listener and end the process. Failures go to the request as 144 for an invalid reply, 142
 * for a timeout and 143 for a lost channel.
 */
package com.torbetix.mpos.core;

import com.torbetix.HexCodec;
import com.torbetix.core.Connection;
import com.torbetix.core.bluetooth.Response;
import com.torbetix.core.bluetooth.ResponseDispatcher;
import com.torbetix.core.bluetooth.ResponseFilter;
import com.torbetix.apdu.SystemClockCommand;
import com.torbetix.tlv.TagPath;
import com.torbetix.tlv.TlvNode;
import com.torbetix.transaction.TransactionData;
import java.util.ArrayList;
import java.util.Calendar;

public class DateTimeSync extends BaseProcess {
	
	/* Pending Items */
	protected ArrayList<Object> pendingItems;
			
	/* Reusable Variables */
	protected SystemClockCommand request3 = null;
	/**
	 * This is the request's start time when one is set, otherwise the time at construction rather
	 * than at start, so a delayed start sends a time that is already behind.
	 */
	protected Calendar            calendar = null;
	
	/* Response Filters/Listeners */
	protected ResponseFilter retryTimer;
		
	public DateTimeSync(Connection channel, TransactionData request) {
		super(channel, request);
		initialize();
	}
		
	/**
	 * Initialize Process.
	 */
	private void initialize(){
		pendingItems = new ArrayList<Object>();
		retryTimer   = new ResponseFilter(this);
		
		/* Initialize Calendar */
		if(request.getStartTime() != null)
			calendar = request.getStartTime();
		else
			calendar = Calendar.getInstance();
	}
	
	@Override
	public void start() {
		
		/* Register response listener and start timeout */
		ResponseDispatcher.getInstance().addListener(retryTimer);
		// The listener is registered before the command is sent, so a quick reply still reaches
		// onResponse.
		startTimeout(60000);
		
		/* Submit request */
	    request3 = new SystemClockCommand();
	    // Inside the container the date node is added before the time node.
	    TlvNode root = new TlvNode(224);
	    root.addChild(dateMessage());
	    root.addChild(timeMessage());
	    request3.setPayload(root.encode());
	    channel.sendFrame(request3);
	}

	@Override
	public void onStateChanged(int state) {
		if(channel != null && channel.getState() == 0) {
			// When a packet is present, only its state is set. request.fail runs only when there
			// is no packet.
			if(packet != null) packet.setState(143);
			else if(request != null) request.fail(143);
			
			ResponseDispatcher.getInstance().removeListener(retryTimer);
			cancelTimeout();
			cancelProcess();
		}
	}

	@Override
	public void onResponse(Response response, TagPath match) {
		ResponseDispatcher.getInstance().removeListener(retryTimer);
		cancelTimeout();
		// Any reply ends the process. An invalid one also fails the request with 144, while a
		// valid one finishes without touching the request's status.
		if(!response.getValid()) request.fail(144);
		finish();
	}

	@Override
	public void onTimeout() {
		ResponseDispatcher.getInstance().removeListener(retryTimer);
		request.fail(142);
		super.onTimeout();
	}
	
	/**
	 * Function to return Time Message.
	 * @return TlvNode
	 */
	protected TlvNode timeMessage() {
		byte[] time = new byte[3];

	    // Each field becomes one byte through toBcdByte: 14:05:09 passes 14, 5 and 9.
	    time[0] = HexCodec.toBcdByte((byte) calendar.get(Calendar.HOUR_OF_DAY));
	    time[1] = HexCodec.toBcdByte((byte) calendar.get(Calendar.MINUTE));
	    time[2] = HexCodec.toBcdByte((byte) calendar.get(Calendar.SECOND));
	    return new TlvNode(40737, time);
	}
	
	/**
	 * Function to return Date Message.
	 * @return TlvNode
	 */
	protected TlvNode dateMessage() {
	    byte[] date = new byte[3];

	    // The year is reduced modulo 1000 before conversion, so 2024 passes 24.
	    date[0] = HexCodec.toBcdByte((byte) (calendar.get(Calendar.YEAR) % 1000));
	    date[1] = HexCodec.toBcdByte((byte) calendar.get(Calendar.MONTH) + 1);
	    date[2] = HexCodec.toBcdByte((byte) calendar.get(Calendar.DAY_OF_MONTH));
	    return new TlvNode(154, date);
	}
}
