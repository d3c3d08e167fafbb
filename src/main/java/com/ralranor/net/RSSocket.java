/*
 * Wraps a connected socket: reads block on the caller's thread, and writes are buffered and sent
 * by a separate writer thread. queueBytes copies bytes into a 5000-byte ring buffer under the
 * object's lock and, on first use, starts run() through rsApplet.startRunnable. run() sends the
 * bytes between writeIndex and buffIndex and waits when the two indexes meet. Any read or write
 * failure calls close(), which does its work only once, marks the socket closed and wakes the
 * writer so it can exit.
 */
package com.ralranor.net;

import com.ralranor.client.RSApplet;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public final class RSSocket implements Runnable {

	public RSSocket(RSApplet rsApplet, Socket socket) throws IOException {

		hasIOError = false;
		closed = false;
		isWriter = false;
		this.socket = socket;
		// A timeout of 0 makes reads block without limit, and TCP_NODELAY sends small writes at
		// once instead of batching them.
		socket.setSoTimeout(0);
		socket.setTcpNoDelay(true);
		socket.setKeepAlive(true);

		inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();

		this.rsApplet = rsApplet;

		log("Socket opened: " + socket.getRemoteSocketAddress());
	}

	private void log(String msg) {
		System.out.println("[SOCKET DEBUG] " + msg);
	}
	
	
	public synchronized void close() {
		
		if (closed) {
			return;
		}
		closed = true;
		isWriter = false;

		log("Socket closing: " + socket.getRemoteSocketAddress());

		try {
			socket.close();
		} catch (Exception e) {
			log("Error closing socket: " + e.getMessage());
		}

		try {
			if (inputStream != null) inputStream.close();
		} catch (Exception e) {
			log("Error closing input stream: " + e.getMessage());
		}

		try {
			if (outputStream != null) outputStream.close();
		} catch (Exception e) {
			log("Error closing output stream: " + e.getMessage());
		}

		buffer = null;
		// Wakes a writer blocked in wait() inside run(), which then sees closed and returns.
		notifyAll();
	}
	
	
	public int read() throws IOException {

		if (closed) {
			throw new IOException("Read on closed socket");
		}
		
		try {
			int val = inputStream.read();

			// The -1 is still returned to the caller after the socket is closed.
			if (val == -1) {
				log("Remote closed connection (EOF)");
				close();
			}

			return val;

		} catch (SocketTimeoutException e) {
			log("Read timeout");
			close();
			throw e;

		} catch (IOException e) {
			log("Read IOException: " + e.getMessage());
			close();
			throw e;
		}
	}

	public int available() throws IOException {
		if(closed) {
			return 0;
		} else {
			return inputStream.available();
		}
	}

	/**
	 * Blocks until exactly dataLength bytes fill data from index 0, looping over short reads. For
	 * example, a 10-byte request answered with 6 and then 4 bytes takes two reads.
	 */
	public void flushInputStream(byte data[], int dataLength) throws IOException {
		int off;
		int diff;
		for(off = 0; dataLength > 0; dataLength -= diff) {
			diff = inputStream.read(data, off, dataLength);
			if(diff <= 0) {
				log("flushInputStream EOF");
				throw new EOFException("EOF");
			}
			off += diff;
		}
	}

	public void sendBytes(int length, byte data[]) throws IOException {
		queueBytes(length + 1, data);
	}

	public synchronized void queueBytes(int size, byte data[]) throws IOException {
		if(hasIOError || closed) {
			log("queueBytes called on closed socket");
			close();
            throw new IOException("Socket closed");
		}
		if(buffer == null) {
			buffer = new byte[5000];
		}
		for(int i = 0; i < size; i++) {
			buffer[buffIndex] = data[i];
			buffIndex = (buffIndex + 1) % buffer.length;
			// Throws once the unsent span reaches 4900 bytes. With writeIndex at 0, storing the
			// byte that moves buffIndex to 4900 triggers it.
			if(buffIndex == (writeIndex + 4900) % buffer.length) {
				log("BUFFER OVERFLOW \u2014 kicking client");

				throw new IOException("Buffer overflow");
			}
		}

		// Only the first queue call starts the writer, and close() clears isWriter.
		if (!isWriter) {
			isWriter = true;
			rsApplet.startRunnable(this, 3);
			log("Writer thread started");
		}
		notifyAll();
	}

	@Override
	public void run() {
		
		log("Writer thread running");

	    try {
	        while (isWriter && !closed) {
	            int len;
	            int off;
	            
	            synchronized (this) {
	            	
	                while (buffIndex == writeIndex && !closed) {
	                    wait();
	                }
	                
	                if(closed) {
	                	return;
	                }
	                
	                off = writeIndex;
	                
	                // When the data wraps past the end of the array, only the part up to the end
	                // is taken now, and the next pass sends the rest from index 0. With writeIndex
	                // 4800 and buffIndex 200, the first 200 bytes are sent, writeIndex becomes 0,
	                // and then the other 200 follow.
	                if(buffIndex >= writeIndex) {
		                len = buffIndex - writeIndex;
	                } else {
	                	len = buffer.length - writeIndex;
	                }
	            }
	            
	            if (len > 0) {
	                try {
	                    // The write runs outside the lock so queueBytes can keep appending while
	                    // it blocks.
	                    outputStream.write(buffer, off, len);
	                } catch(IOException e) {
		                    log("WRITE IOException: " + e.getMessage());
		                    hasIOError = true;
		                    close();
		                    return;
	                }
	                
	                synchronized (this) {
	                	writeIndex = (writeIndex + len) % buffer.length;
	                	// The stream is flushed only after the buffer has drained.
	                	if(buffIndex == writeIndex) {
	                		outputStream.flush();
	                	}
	                }
	            }
	        }
	    } catch(Exception e) {
	        log("Writer thread exception: " + e.getMessage());
	        hasIOError = true;
	        close();
	    }
	    log("Writer thread exited");
	}

	public void printDebug () {
		log("closed=" + closed);
		log("writeIndex=" + writeIndex);
		log("buffIndex=" + buffIndex);
		log("writer=" + isWriter);
		log("ioError=" + hasIOError);
		
		try {
			log("available=" + available());
		} catch(IOException e) {
			log("available() error: " + e.getMessage());
		}
	}

	private final Socket socket;
	private InputStream inputStream;
	private OutputStream outputStream;
	private final RSApplet rsApplet;
	/**
	 * Ring buffer of pending output; it is created on the first queue call and set to null by
	 * close().
	 */
	private byte buffer[];
	private int writeIndex;
	/**
	 * Next index queueBytes stores into; run() sends from writeIndex, and equal indexes mean
	 * nothing is pending.
	 */
	private int buffIndex;
	private boolean closed;
	private boolean isWriter;
	private boolean hasIOError;
}
