/*
 * Stand-in Bluetooth devices: one direction of the RFCOMM link between the app and a stand-in
 * device (card reader, printers). A byte queue that any thread may write to or read from (unlike
 * piped streams, which break when a reading or writing thread ends). A read asks for a length and
 * waits until that many bytes are there, so a block the device writes in one piece arrives in one
 * read; closing ends every wait with an IOException, as a closed Bluetooth socket does.
 */
package com.torbetix.standin.bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BytePipe {
	private byte[] buffer = new byte[1024];
	private int start;
	private int count;
	private boolean closed;

	public synchronized void write(byte[] b, int off, int len) throws IOException {
		if (closed)
			throw new IOException("socket closed");
		if (count + len > buffer.length - start) {
			byte[] grown = new byte[Math.max(buffer.length, (count + len) * 2)];
			System.arraycopy(buffer, start, grown, 0, count);
			buffer = grown;
			start = 0;
		}
		System.arraycopy(b, off, buffer, start + count, len);
		count += len;
		notifyAll();
	}

	/**
	 * Waits until len bytes are queued and takes them. Interrupts do not end the wait (a socket
	 * read is not interruptible); closing does. With a timeout of 0 or less it waits for ever;
	 * otherwise it returns 0 when the time runs out, leaving the queue as it was.
	 */
	public synchronized int read(byte[] b, int off, int len, long timeoutMs) throws IOException {
		boolean interrupted = false;
		long deadline = System.currentTimeMillis() + timeoutMs;
		try {
			while (count < len && !closed) {
				long wait = timeoutMs > 0 ? deadline - System.currentTimeMillis() : 0;
				if (timeoutMs > 0 && wait <= 0)
					return 0;
				try {
					wait(wait);
				} catch (InterruptedException e) {
					interrupted = true;
				}
			}
		} finally {
			if (interrupted)
				Thread.currentThread().interrupt();
		}
		if (count < len)
			throw new IOException("socket closed");
		System.arraycopy(buffer, start, b, off, len);
		start += len;
		count -= len;
		if (count == 0)
			start = 0;
		return len;
	}

	public synchronized int available() {
		return count;
	}

	public synchronized void close() {
		closed = true;
		notifyAll();
	}

	public synchronized boolean isClosed() {
		return closed;
	}

	public InputStream inputStream() {
		return new InputStream() {
			@Override
			public int read() throws IOException {
				byte[] one = new byte[1];
				BytePipe.this.read(one, 0, 1, 0);
				return one[0] & 0xFF;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				if (len == 0)
					return 0;
				// Blocks until all len bytes are queued, unlike a Bluetooth socket's stream, whose
				// read returns as soon as any bytes arrive.
				return BytePipe.this.read(b, off, len, 0);
			}

			@Override
			public int available() {
				return BytePipe.this.available();
			}

			@Override
			public void close() {
				BytePipe.this.close();
			}
		};
	}

	public OutputStream outputStream() {
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				BytePipe.this.write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				BytePipe.this.write(b, off, len);
			}

			@Override
			public void flush() throws IOException {
				if (isClosed())
					throw new IOException("socket closed");
			}

			@Override
			public void close() {
				BytePipe.this.close();
			}
		};
	}
}
