/*
 * Stand-in Bluetooth devices, Robolectric glue: the shadow of BluetoothSocket for sockets that
 * lead to a stand-in device (the card reader, a printer). connect opens a link to the device, and
 * the streams are the link's thread-agnostic ones (Robolectric's piped streams fail when the app's
 * short-lived reading or writing threads end); closing either stream closes the socket, as a
 * Bluetooth socket's do, which ends a read waiting on it. Sockets to anything else keep
 * Robolectric's own behaviour.
 */
package com.torbetix.standin.reader;

import android.bluetooth.BluetoothSocket;

import com.torbetix.standin.bluetooth.BluetoothStandIn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Implements(BluetoothSocket.class)
public class ShadowReaderSocket extends ShadowBluetoothSocket {
	/**
	 * Null unless attach ran; a null device makes every method below defer to
	 * ShadowBluetoothSocket.
	 */
	private BluetoothStandIn device;
	private int channel;
	/**
	 * Set by connect on one thread and read by the stream threads, hence volatile.
	 */
	private volatile BluetoothStandIn.Link link;
	/**
	 * Once true it stays true. A later connect fails, and every stream call fails in open.
	 */
	private volatile boolean closed;
	/** The thread that last closed a socket to a stand-in device. */
	public static volatile Thread closedBy;

	void attach(BluetoothStandIn device, int channel) {
		this.device = device;
		this.channel = channel;
	}

	@Implementation
	@Override
	protected void connect() throws IOException {
		if (device == null) {
			super.connect();
			return;
		}
		if (closed)
			throw new IOException("socket closed");
		// The link is opened only here. Streams taken before connect throw until this has run, and
		// work once it has.
		link = device.connect(channel);
	}

	@Implementation
	@Override
	protected boolean isConnected() {
		if (device == null)
			return super.isConnected();
		return !closed && link != null && link.isOpen();
	}

	@Implementation
	@Override
	protected InputStream getInputStream() {
		if (device == null)
			return super.getInputStream();
		// Each call goes through open() again rather than holding the link, so a stream keeps
		// working across threads and fails as soon as the socket closes.
		return new InputStream() {
			@Override
			public int read() throws IOException {
				return open().getInputStream().read();
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return open().getInputStream().read(b, off, len);
			}

			@Override
			public int available() throws IOException {
				return open().getInputStream().available();
			}

			@Override
			public void close() throws IOException {
				// Closing the stream closes the whole socket, which also ends the output side.
				ShadowReaderSocket.this.close();
			}
		};
	}

	@Implementation
	@Override
	protected OutputStream getOutputStream() {
		if (device == null)
			return super.getOutputStream();
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				open().getOutputStream().write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				open().getOutputStream().write(b, off, len);
			}

			@Override
			public void flush() throws IOException {
				open().getOutputStream().flush();
			}

			@Override
			public void close() throws IOException {
				ShadowReaderSocket.this.close();
			}
		};
	}

	@Implementation
	@Override
	protected void close() throws IOException {
		if (device == null) {
			super.close();
			return;
		}
		// closed is set before the link is closed, so a reader woken by the link closing fails in
		// open on its next call rather than reusing the link.
		closed = true;
		closedBy = Thread.currentThread();
		// link is null when the socket never connected; closing then only marks it closed.
		if (link != null)
			link.close();
	}

	private BluetoothStandIn.Link open() throws IOException {
		// The volatile field is read once, so the check and the returned value refer to the same
		// link.
		BluetoothStandIn.Link l = link;
		if (l == null || closed)
			throw new IOException("socket not connected");
		return l;
	}
}
