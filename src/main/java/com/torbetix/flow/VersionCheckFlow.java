/*
 * Runs a DataCollectStage step and stores each response it delivers on the session, choosing the
 * field by substrings of the file name. onResponse logs the name and value and hands them to
 * dispatchTag. When the step completes, the session state becomes 111.
 */
package com.torbetix.flow;

import android.util.Log;

import com.torbetix.core.Connection;
import com.torbetix.mpos.core.BaseProcess;
import com.torbetix.mpos.core.DataCollectStage;
import com.torbetix.mpos.core.ProcessListener;
import com.torbetix.mpos.core.ResponseListener;
import com.torbetix.transaction.Transaction;

/**
 * Collects data from the device and stores each received value on the session
 * according to its tag.
 */

public class VersionCheckFlow extends BaseFlow implements ResponseListener,
		ProcessListener {

	protected DataCollectStage step3;

	public VersionCheckFlow(Connection terminal, Transaction session) {

		super(terminal, session);

	}

	/**
	 * Stores the response value on the session according to its tag.
	 * 
	 * @param tag
	 * @param resvalue
	 */
	private void dispatchTag(String tag, String resvalue) {

		// Checks run in order and the first match wins: for "mpi_os" the "os" branch sets track 1,
		// not track 2. Only exact upper or lower case matches. A null or blank tag falls through
		// to the log branch.
		if (tag != null && tag.trim().length()>0 && (tag.contains("TEST")||tag.contains("test"))) {
			session.setTrack1(resvalue);
			session.setCardholderName("TEST");
		}
		
		else if (tag != null && tag.trim().length()>0 && (tag.contains("OS")||tag.contains("os"))) {
			session.setTrack1(resvalue);
			session.setCardholderName("OS");
		}
		else if (tag != null && tag.trim().length()>0 && (tag.contains("mpi")||tag.contains("MPI"))) {
			session.setTrack2(resvalue);
		}else if(tag != null && tag.trim().length()>0 && (tag.contains("9F1E"))){
			session.setSerialNumber(resvalue);
		}
		else
			Log.i("mPOS Core", "No Tag Found.");

	}

	@Override
	public void start() {

		// A new step is created on each start, so onStepCompleted only matches the latest one.
		step3 = new DataCollectStage(terminal, session);
		step3.initialize(this);
		step3.addListener(this);
		step3.start();
	}

	@Override
	public void onStepCompleted(BaseProcess step) {

		if (step == step3) {
			session.setState(111);
		}

	}

	@Override
	public void onResponse(String filename, String resValue) {
		Log.i("mPOS Core", "File Name:: " + filename);
		Log.i("mPOS Core", "Version:: " + resValue);
		dispatchTag(filename, resValue);

	}

}
