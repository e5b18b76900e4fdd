/*
 * ByteArrayOutputStream that exposes its internal buffer and can reuse it.
 */
package compression.util;

import java.io.ByteArrayOutputStream;

public class DirectAccessByteArrayOutputStream extends ByteArrayOutputStream {
	
	public DirectAccessByteArrayOutputStream() {
		super();
	}
	
	public DirectAccessByteArrayOutputStream(int initialSize) {
		super(initialSize);
	}
	
	/**
	 * Empties the stream but reallocates only when the buffer is smaller than size.
	 */
	public synchronized void reset(int size) {
		count = 0;
		if (buf.length < size)
			buf = new byte[size];
	}
	
	public synchronized byte[] getBuffer() {
		return buf;
	}
	
	/**
	 * When count equals the capacity, returns the internal array itself instead of a copy.
	 */
	public synchronized byte[] toByteArray() {
		if (count==buf.length)
			return buf;
		byte[] copy = new byte[count];
		System.arraycopy(buf, 0, copy, 0, Math.min(buf.length, count));
		return copy;
	}
	
}
