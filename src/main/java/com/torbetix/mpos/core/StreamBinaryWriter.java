/*
 * Streams the packet's data as a chain of acknowledged writes, then optionally checks a checksum.
 * start splits the data and sends the first piece. Each valid unmatched response sends the next
 * piece through sendNextChunk, which falls through to sendRemainder once all full chunks are out.
 * The acknowledgement after the last piece leads to sendChecksumRequest, whose reply arrives
 * matched on checksumTag and is judged in addListener. The offset, chunk counters and
 * lastChunkSent are shared across these callbacks, and each step relies on how the previous one
 * advanced them. Outcomes reach the packet as status 0, 1 or 2.
 */
package com.torbetix.mpos.core;

import android.util.Log;
import com.torbetix.HexCodec;
import com.torbetix.core.Connection;
import com.torbetix.core.Frame;
import com.torbetix.core.bluetooth.Response;
import com.torbetix.core.bluetooth.ResponseDispatcher;
import com.torbetix.core.bluetooth.ResponseFilter;
import com.torbetix.apdu.StreamBinaryCommand;
import com.torbetix.tlv.TagPath;
import com.torbetix.tlv.TlvNode;
import com.torbetix.transaction.Transaction;

/**
 * <p>Stream Binary Writer Process.</p>
 *
 * Streams binary data to the device in 100 KB chunks, in order, and afterwards compares the 
 * MD5 checksum reported by the device with the expected one, when one is set.
 */
public class StreamBinaryWriter extends BaseProcess {
	/** Packet Sent */
	private Frame request4 = null;
	
	/**
	 * Filter with no tag path. Its responses reach onResponse with a null match and count as
	 * acknowledgements of the last written piece. It is removed on each acknowledgement and
	 * re-added before the next piece.
	 */
	private ResponseFilter chunkTimer;
			
	/** 100Kb Chunks */
	private final int chunkSize    = 100 * 1024;

	private byte  commandCode  = 0x00;
	private byte []data        = null;
	private byte []chunk       = null;
	private int   totalLength  = 0;
	private int   remainder    = 0;
	/**
	 * Counts full chunks not yet taken by nextChunk. It reaches -1 after the remainder is taken,
	 * because nextChunk decrements on every call.
	 */
	private int   remainingChunks = 0;
	/**
	 * Start offset of the next full chunk. nextChunk advances it by chunkSize whenever it takes a
	 * full chunk.
	 */
	private int   offset3      = 0;
	private int   totalChunks = 0;
	
	private ResponseDispatcher queue;
	private ResponseFilter      checksumTimer;
	private TagPath             checksumTag;
	/**
	 * Read from the packet's text. When it is null or blank, the checksum step is skipped and
	 * success is reported right after the last acknowledgement.
	 */
	private String 				expectedChecksum = null;

	
	/**
	 * Creates an instance with a given communications channel and packet.
	 * @param channel Communication Channel [com.torbetix.core.Connection]
	 * @param packet Command Packet [com.torbetix.transaction.Transaction]
	 */
	public StreamBinaryWriter(Connection channel, Transaction packet) {
		super(channel, packet);
		initialize();
	}
	
	private void writeStreamBinary(byte amount, byte[] part) {
		// On channel state 0 the header command is not written, and the packet state becomes 146.
		if(channel != null && channel.getState() == 0 && packet != null) {
            packet.setState(146);
            return;
        }
		
	    // The header TLV is the payload and the packet's flags byte is the flag. Write exceptions
	    // are only logged, so the process keeps waiting for an acknowledgement or the timeout.
	    request4 = new StreamBinaryCommand(part);
	    ((StreamBinaryCommand)request4).setFlag(amount);
	    
	    try{
	    	 if (channel != null) {
	    		 channel.write2(request4.build(), false);
	    	 }
	    } catch (Exception e) {
	    	Log.i("mPOS Core","Exception in prepareAndWriteStreamBinary() :: "+e);
	    }
	}
	
	 private byte[] buildChunkRequest(int offset, int length){
		 byte[] requestBytes = null;
		
		 // The 224 container holds a three-byte offset node, a three-byte length node and a
		 // one-byte 0xFF node. For example, the second full chunk gives offset 102400 and length
		 // 102400.
		 TlvNode root = new TlvNode(224);
		 root.addChild(buildOffsetMessage(offset));
		 root.addChild(buildLengthMessage(length));
		 root.addChild(new TlvNode(14656259, ackBytes));
		 requestBytes = root.encode();
		
		 return requestBytes;
		}
	 
	 private byte[] ackBytes = {(byte) 0xFF};
	 
	  private void computeProgress(int totalChunks, int remainder) {
		    // A partial last piece counts as one more step: 250000 bytes give 2 full chunks plus a
		    // remainder, so progressTotal and progressRemaining both start at 3.
		    if (remainder != 0) {
		      totalChunks++;
		      progressTotal = totalChunks;
		      progressRemaining = progressTotal;
		    } else {
		      progressTotal = totalChunks;
		      progressRemaining = progressTotal;
		    }
		  }
	 
	 /**
	  * Set only by sendChecksumRequest. While it is false, addListener reports success without
	  * checking anything.
	  */
	 private boolean checksumPending = false;
	 /**
	  * Becomes true once the final piece is written, so the next acknowledgement starts the
	  * checksum step instead of another write.
	  */
	 private boolean lastChunkSent   = false;
	 private int     chunksWritten   = 0;
	 
	 private void initialize(){
		 commandCode = packet.getFlags();
		 data = packet.getData();
		 expectedChecksum = packet.getText();
		 
		 chunkTimer = new ResponseFilter(this);
		 checksumTag = new TagPath(225, 14656260);
		 // This tag-path filter catches the checksum reply, so onResponse sees match ==
		 // checksumTag for it.
		 checksumTimer = new ResponseFilter(this, checksumTag, true, true);
	}

	 /**
	   * Retrieves the next chunk of data. ByteArray of remaining data for the last chunk.
	   * @return byte[]
	   */

	private byte[] nextChunk(){
	    // Without a remainder, data of exactly one chunk is copied whole, and otherwise full
	    // chunks are taken at offset3. With a remainder, full chunks come first, then the
	    // remainder bytes at offset3 once remainingChunks is 0. For 250000 bytes the calls yield
	    // 0..102399, then 102400..204799, then 45200 bytes from 204800.
	    byte[] buffer = null;
	    int length = chunkSize;
	    int pointer = 0;
	    if (remainder == 0) {
	      if ((totalLength <= chunkSize) && (remainingChunks == 1)) {
	        pointer = 0;
	        length = data.length;
	      } else if (remainingChunks > 0) {
	        pointer = offset3;
	        offset3 += chunkSize;
	      } else {
	        // With no remainder and no chunks left the whole array is copied, which is the path
	        // that empty data takes, giving a zero-length buffer.
	        pointer = 0;
	        length = data.length;
	      }
	    } else if (remainingChunks > 0) {
	      pointer = offset3;
	      offset3 += chunkSize;
	    } else {
	      pointer = offset3;
	      length = remainder;
	    }
	    buffer = new byte[length];
	    remainingChunks--;
	    System.arraycopy(data, pointer, buffer, 0, length);
	    return buffer;
	  }
	 
	/**
	 * Clears the data and chunking state of the current process.
	 */
	private void reset() {
		chunk          = null;
	    totalLength    = 0;
	    remainder      = 0;
	    remainingChunks = 0;
	    data           = null;
	    offset3         = 0;
	    totalChunks = 0;
	}
	
	/**
	 * Computes how many chunks and the remainder of data to be sent.
	 */
	private void splitData() {
		 // data.length / chunkSize is already integer division, so floor changes nothing. For
		 // 250000 bytes this gives chunks 2 and remainder 45200.
		 double chunks = Math.floor(data.length / chunkSize);
		 
		 remainder       = data.length % chunkSize;
		 totalLength     = data.length;
		 remainingChunks = (int) chunks;
		 totalChunks = (int) chunks;
		 
		 computeProgress(remainingChunks, remainder);
	}
	
	/**
	 * Send Checksum Request.
	 */
	private void sendChecksumRequest(){
		if (expectedChecksum == null || expectedChecksum.trim().length() <= 0) {
	      reset();
	      notifySuccess();
	      finish();
	      return;
	    }
	    // The filter and timeout are armed before the request goes out, so a fast reply is still
	    // seen.
	    queue.addListener(checksumTimer);
	    startTimeout(60000);
		
	    checksumPending = true;
	    // The checksum query has no payload and uses flag 0x01, unlike chunk headers, which carry
	    // the packet's flags byte. If the write throws, the process finishes without setting a
	    // status.
	    request4 = new StreamBinaryCommand(null);
	    ((StreamBinaryCommand)request4).setFlag((byte)  0x01);
	    if (channel != null) {
	      try {
	        channel.write2(request4.build(), true);
	      } catch (Exception e) {
	        finish();
	      }
	    }
	}
	
	/**
	 * Send the next stream of data to the device.
	 */
	private void sendNextChunk(){
	    // Re-added for every piece, because onResponse removes chunkTimer on each acknowledgement.
	    queue.addListener(chunkTimer);
	    startTimeout(60000);
	    if (chunksWritten < totalChunks) {
	      Log.i("Stream Binary", "Writing Parts of Data.");
	      chunksWritten++;
	      chunk = null;
	
	      // The header is built before nextChunk, while offset3 still points at the chunk about to
	      // be taken. nextChunk then advances offset3.
	      writeStreamBinary(commandCode, buildChunkRequest(offset3, chunkSize));
	      chunk = nextChunk();
	      channel.write2(chunk, true);
	      // A full chunk can be the last piece only when there is no remainder. Otherwise the
	      // remainder follows on the next acknowledgement.
	      if (chunksWritten == totalChunks && remainder == 0) lastChunkSent = true;
		    } else {
		      Log.i("Stream Binary", "writing remaining data.");
		      sendRemainder();
		    }
	}
	
	/**
	 * Function to submit remaining data
	 */
	private void sendRemainder(){
		if (remainder <= 0) {
	      return;
	    }
	    
	    chunk = null;
	    chunk = nextChunk();
	    
	    // nextChunk leaves offset3 unchanged for the remainder, so the header carries its real
	    // start: 204800 with length 45200.
	    writeStreamBinary(commandCode, buildChunkRequest(offset3, remainder));
	    
	    offset3 = 0;
	    remainder = 0;
	    channel.write2(chunk, true);
	    lastChunkSent = true;
	    // With remainder 0 and lastChunkSent set, the next acknowledgement goes to the checksum
	    // step. reset also drops data and the chunk counters.
	    reset();
	}
	
	/** Progress tracking */
	 
	private int progressTotal     = 0;
	private int progressPercent   = 0;
	private int progressRemaining = 0;
	private int progressDone      = 0;
	 
	/**
	 * Computes and returns progress percent
	 * @return Progress Percent 
	 */
	private int computePercent() {
		// Runs once per acknowledgement. With progressTotal 3 the calls give done 1, 2, 3 and
		// percent 33, 66, 99. Once progressRemaining goes negative, the previous percent is
		// returned unchanged.
		progressRemaining--;
		
		if(packet.getAttempts() == 100) progressPercent = 0;
		
		if(progressRemaining >= 0) {
			progressDone    = progressTotal - progressRemaining;
		    progressPercent = (99 * progressDone) / progressTotal;
		    // The attempts field holds the last published percent, so 100 appears only on a call
		    // made after 99 was stored, and a stored 100 resets the percent to 0.
		    if(packet.getAttempts() == 99) progressPercent = 100;
		}
		
	    return progressPercent;
	  }
	 
	 private void updateProgress() {
		    // Progress is published only for secure packets, carried in the attempts field
		    // together with state 150.
		    if(packet.isSecure()) {
		    	packet.setAttempts(computePercent());
		    	packet.setState(150);
		    }
		 }

	@Override
	public void start() {
		queue = ResponseDispatcher.getInstance();
		splitData();
		queue.addListener(chunkTimer);
		startTimeout(60000);
	    // Data shorter than one chunk has no full chunks, so it goes out whole as the remainder at
	    // offset 0 and is the last piece at once.
	    if(data.length < chunkSize) {
	    	 offset3 = 0;
		     chunk = null;
		     writeStreamBinary(commandCode, buildChunkRequest(offset3, remainder));
		     chunk = nextChunk();
		     channel.write2(chunk, true);
		     lastChunkSent = true;
		     remainder = 0;
	    } else if (remainingChunks > 0) {
	      // The first full chunk is taken here, so chunksWritten starts at 1 and offset3 moves to
	      // 102400 for the next header.
	      chunksWritten = 1;
	      chunk = null;
	      chunk = nextChunk();
	      writeStreamBinary(commandCode, buildChunkRequest(0, chunkSize));
	      channel.write2(chunk, true);
	      // Exactly 102400 bytes finishes in this one piece. Larger sizes continue on
	      // acknowledgements.
	      if (chunksWritten == totalChunks && remainder == 0) lastChunkSent = true;
	    }
	}

	@Override
	public void onStateChanged(int state) {
		 if (channel != null && channel.getState() == 0) {
			 if (packet != null) packet.setState(143);
			 else if (request != null) request.fail(143);
			 
			 ResponseDispatcher.getInstance().removeListener(checksumTimer);
			 ResponseDispatcher.getInstance().removeListener(chunkTimer);
			 cancelTimeout();
			 cancelProcess();
		 }
	}
	
	/**
	 * reset clears data and counters first. Only while checksumPending is set does a null reply
	 * give status 2, and an invalid reply, missing node or empty value give failure. Otherwise the
	 * node's bytes as hex must equal the expected text ignoring case, so "ab12" matches "AB12",
	 * and a match also marks the packet online. Every path ends in finish.
	 */
	protected void addListener(Response response) {
	    reset();
	    if (checksumPending) {
	      if (response != null) {
	        if (response.getValid()) {
	          TlvNode root = response.getParsedData();
	          TlvNode node = root.find(225, 14656260);
	          if (node != null) {
	            byte[] data = node.getData();
	            if ((data != null) && (data.length > 0)) {
	              String checksum = HexCodec.bytesToHex(data);
	              if (checksum.trim().length() > 0 && checksum.trim().equalsIgnoreCase(expectedChecksum)) {
	            	  packet.setOnline(true);
	            	  notifySuccess();
	              } else notifyFailure();
	            } else notifyFailure();
	          } else notifyFailure();
	        } else notifyFailure();
	      } else packet.setStatus(2);
	    } else notifySuccess();
	    finish();
	  }

	@Override
	public void onResponse(Response response, TagPath match) {

	    // A null match comes through chunkTimer, meaning a reply to a piece write. The checksum
	    // reply arrives with match == checksumTag instead.
	    if (match == null) {
	      if (response != null) {
	        if (response.getValid()) {
	          queue.removeListener(chunkTimer);
	          cancelTimeout();
	          chunk = null;
	          // Before the last piece, each valid acknowledgement publishes progress and sends the
	          // next piece.
	          if (!lastChunkSent) {
	        	  updateProgress();
	            	sendNextChunk();
	          } else if ((remainder == 0) && (lastChunkSent)) {
	            lastChunkSent = false;
	            Log.i("Stream Binary", "Checking md5 CheckSum.");
	            updateProgress();
	            // The progress counters are cleared once the final update has been published.
	            progressTotal = progressPercent = progressRemaining = 0;
	            sendChecksumRequest();
	          }
	        } else {
	          // An invalid reply ends the transfer with failure status after removing both
	          // listeners.
	          queue.removeListener(chunkTimer);
	          queue.removeListener(checksumTimer);
	          cancelTimeout();
	          lastChunkSent = false;
	          reset();
	          notifyFailure();
	          finish();
	        }
	      } else {
	        // A missing response ends the transfer with status 2 rather than the failure status.
	        queue.removeListener(chunkTimer);
	        queue.removeListener(checksumTimer);
	        cancelTimeout();
	        lastChunkSent = false;
	        reset();
	        packet.setStatus(2);
	        finish();
	      }
	    } else if (match == checksumTag) {
	      queue.removeListener(checksumTimer);
	      cancelTimeout();
	      addListener(response);
	    }
	}

	@Override
	public void onTimeout() {
		// Either listener may still be registered when the timeout fires, so both are removed
		// before state 142 is set.
		ResponseDispatcher.getInstance().removeListener(checksumTimer);
		ResponseDispatcher.getInstance().removeListener(chunkTimer);
		if(packet != null) packet.setState(142);
		super.onTimeout();
	}
	
	protected TlvNode buildOffsetMessage(int offset) {
		byte[] value = intToThreeBytes(offset);
		return new TlvNode(14656257, value);
	 }
	
	protected void notifySuccess(){
		packet.setStatus(0);
	}
	
	protected TlvNode buildLengthMessage(int length) {
		 byte[] value = intToThreeBytes(length);
		 return new TlvNode(14656258, value);
	 }
	
	protected void notifyFailure(){
		packet.setStatus(1);
	}
}
