package com.torbetix.mpos.core;

import android.util.Log;

import com.torbetix.HexCodec;
import com.torbetix.core.Connection;
import com.torbetix.core.bluetooth.Response;
import com.torbetix.core.bluetooth.ResponseDispatcher;
import com.torbetix.core.bluetooth.ResponseFilter;
import com.torbetix.apdu.ReadBinaryCommand;
import com.torbetix.transaction.DataEntry;
import com.torbetix.transaction.Transaction;
import com.torbetix.tlv.TagPath;

/**
 * This stage is responsible for reading a single file from a device.
 */
public class BinaryFileReadStage extends BaseProcess
{
	/** The read binary command. */
	private ReadBinaryCommand readRequest = null;
	
	/** The command interface. */
	private ResponseFilter readCommand;
	
	/**
	 * These are the bytes left after the full chunks, read in one final request.
	 */
	private int remainingParts = 0;
	
	/**
	 * This is the full-chunk count at the start. It tells the first read, made at the current
	 * offset, apart from later ones.
	 */
	private int totalParts = 0;
	
	private int partsLeft = 0;
		
	/**
	 * This is the byte offset of the last request sent.
	 */
	private int offset = 0;
	
	/** The buffer used to hold the result of the reads that must occur for large files. */	
	private StringBuilder buffer = new StringBuilder();
	
	/**
	 * This chunk size equals the 0xFC (252) flag set on every read command.
	 */
	private final int maxChunk = 252;
	
	/** This value determines whether the file has been fully read. */
	private boolean complete = false;	
	
	/** A collection of file entries so each file read can be stored at its own location in the array.*/
	private static DataEntry[] fileHandles;
	

	private String fileName;
	
	private int fileIndex;
	
	private Transaction cachedData;

	/**
	 * Instantiates a new read process.
	 *
	 * @param connection the connection
	 * @param data the data
	 * @param name the file name
	 * @param index the index of the file entry
	 */
	public BinaryFileReadStage (final Connection connection, final Transaction data, final String name, final int index)
	{
		// Only the connection goes to the base class. Status and state are written to cachedData.
		super(connection);			
		
	    complete = false;
		
	    cachedData = data;
		fileName = name;
		fileIndex = index;
		
		// Create a file entry at the desired location in the array.
		initFileSlot(fileIndex);
		
		
		// Reset the local states used to determine the state of file reads.
		resetReadState();
		
	}		
	
	/**
	 * This method is used to reset the local values of the process.
	 */
	private void resetReadState(){
		// Clear the buffer.
		buffer.delete(0, buffer.length());
		
		remainingParts = 0;
		
		totalParts= 0;
		
		partsLeft = 0;
		
		offset = 0;				
	}

	/**
	 * This method is used to set up a new entry for a file at the given index.
	 */
	private void initFileSlot(final int index) {
		
		// fileHandles is static and shared by all instances. It is created once with 4 slots, so
		// the index must be 0 to 3 or an ArrayIndexOutOfBoundsException is thrown. Each stage
		// replaces only its own slot.
		final int size = 4;
		
		if(fileHandles == null){
			fileHandles= new DataEntry[size];
		}
		
		
		fileHandles[index] = new DataEntry();
		
		readCommand =  new ResponseFilter(this);		
	
	}

	/**
	 * <p>
	 * This method is responsible for appending data to form a single entry that represents a file in full.
	 * </p><p>
	 * If the given data is null or empty then a failure status is set on the transaction data.
	 * </p>
	 * @param data The data to append to the buffer.
	 * 
	 */
	 private void appendData(final String data){
		
		// Null or empty data sets status 1 and leaves the buffer as it is.
		if(data != null && data.length() > 0 ){
			buffer.append(data);
		}else{
			cachedData.setStatus(1);
		}
		
	}
	
	/**
	 * For 600 bytes the requests go to offsets 0 and 252, then the remainder at 504. For 100 bytes
	 * there is one request at offset 0, with complete set beforehand.
	 */
	private void readNextChunk(){
 
		if (partsLeft > 0){
			
			// The first part is read from the current offset; later parts move the offset on.
			if(partsLeft == totalParts){			
				--partsLeft;
				
				sendReadBinary(offset);
			}
			else {
				offset += maxChunk;				
				
				--partsLeft;
				sendReadBinary(offset);
			}			
		}
		else if (remainingParts > 0 && partsLeft == 0){
			
			// If there are no full chunks then this is the only read.
			if(totalParts == 0){
				
				remainingParts = 0;
				
				partsLeft = 0;
				
				complete = true;
				
				sendReadBinary(offset);
			}else{						
				
				partsLeft = 0;
				
				remainingParts = 0;
										
				offset += maxChunk;
												
				sendReadBinary(offset);
			}
		}		
	}
	
	/**
	 * <p>This method is used to set the number of full chunks of 252 bytes to read, and the number of bytes that remain after them.</p>
	 *  
	 * @param length This is the total amount of bytes needed to be extracted from a file.
	 */
	private void setReadLength(final int length){
		
		// For example, 600 gives 2 full chunks and 96 remaining bytes. Zero or a negative length
		// sets status 1 and leaves all counts at 0.
		if(length > 0){
			// Set the number of parts that needs to be read 
			partsLeft =  length / maxChunk;
			
			remainingParts = length % maxChunk;
			
			totalParts = partsLeft;			
		}else{
			Log.i("mPOS Core", "File length is less than 0 in setReadBinaryParts().");
			
			cachedData.setStatus(1);
		}
	}
	
	/**
	 * <p>Send a read binary command down to the reader for the given offset.
	 * </p>
	 * 
	 * @param offset The amount of bytes that need to be skipped in order to access the data from a designated file.
	 */
	private void sendReadBinary(final int offset){
		// Add the command result interface to the response dispatcher.
		ResponseDispatcher.getInstance().addListener(readCommand);		
		
		// Start the timeout.
		startTimeout(60000L);
		
		// Create the command.
		readRequest = new ReadBinaryCommand();	
		
		readRequest.setOffset(offset);		
		readRequest.setFlag((byte)(0xFC));
		
		channel.sendFrame(readRequest);
		
	}
	
	@Override
	public void start ()
	{	
		// With a max length of 0 or less, the stage sets status 1 and finishes without a request.
		setReadLength(cachedData.getMaxLength());
		
		if(cachedData.getMaxLength() > 0){
			
			
			readNextChunk();
			
			
			if(partsLeft == 0 && remainingParts == 0){
				complete = true;
			}
		}else{
			cachedData.setStatus(1);
			finish();
		}
	}

	@Override
	public void onStateChanged (final int state)
		{
		
			// If the connection is lost/disconnected then the request is pointless.
			if (channel != null
				&& channel.getState() == 0)
			{
				// Update the packet state. 
				if (cachedData != null)
					cachedData.setState(143);
				else if (request != null)
					request.fail(143);
				
				// Remove the interface.
				ResponseDispatcher.getInstance().removeListener(readCommand);
				
				// Cancel the timeout/handler.		
				cancelTimeout();
				cancelProcess();
				
			}
		}

	@Override
	public void onResponse (final Response response, final TagPath tagPath)
	{				
		
		// Remove the interfaces from the response dispatcher.
		ResponseDispatcher.getInstance().removeListener(readCommand);
		
		// Cancel the timeout.
		cancelTimeout();
		
		// If the response is valid then process the data.
		if (response != null)
			{
				// Determine whether the response was valid or not.
				if (response.getValid())
					{
						// Determine whether the data is null or not- invalid read.
						final byte[] data = response.getData() ;
				
						// Set the status of the data packet/ process as being successful (According to the reader).
						if(data != null && data.length > 0){
							
							cachedData.setStatus(0);
							
							// This file name, in any case, is stored as text. All other files are
							// stored as hex, two characters per byte.
							if (fileName != null && fileName.equalsIgnoreCase("suggested-iksn.txt") == true){
								
								appendData(new String(data));
								
								
							} 
							else
							{
							
								appendData(HexCodec.bytesToHex(data));
							}
							
						}else{
							cachedData.setStatus(1);
							finish();
							return;
						}					
				      
						// The next request goes out before the completion check below, so the
						// final request is sent while complete is still false.
						if (partsLeft > 0){
							readNextChunk();
						}else if(remainingParts > 0 && partsLeft == 0){
							readNextChunk();
						}
						
						// If the file has been fully read then store the results.
						if(complete){
							
							complete = false;
							
							// Store the file name and contents.
							fileHandles[fileIndex].setKey(fileName);
							fileHandles[fileIndex].setValue(buffer.toString());	
							
							// The shared entries are handed to cachedData only when slot 3
							// completes.
							if (fileIndex == 3){
								// Update/ override the old entries with all of the updated values.
								cachedData.setEntries(fileHandles);
								
							}
							
							
							
							cachedData.setStatus(0);
							
							finish();
						}
						
						// Allow the previous operation to complete before using the reset again.
						if(partsLeft == 0 && remainingParts == 0){
							// This is set after the last request has gone out; the reply to that
							// request stores the file and finishes.
							complete = true;
						}
					}
				else
					{	
						// An invalid response gives status 1 and a null response gives status 2;
						// both finish at once.
						cachedData.setStatus(1);
						finish();
					}
			}
		else
			{			
				cachedData.setStatus(2);
				finish();
					
			}
				
	}

	/**
	 * The filter is removed before the base handling. cachedData gets state 142.
	 */
	@Override
	public void onTimeout ()
	{
		// Remove the interfaces from the response dispatcher.
		ResponseDispatcher.getInstance().removeListener(readCommand);		
		
		// Update the packet state. 
		if (cachedData != null)			
			cachedData.setState(142);
		
		// Proceed with the timeout handling from the base class.
		super.onTimeout();
	}		
}
