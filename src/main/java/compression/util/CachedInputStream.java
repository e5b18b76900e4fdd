/*
 * Gives 7-Zip code a seekable input backed by a byte array filled once at construction. Seek only
 * moves pointer, reads copy from the array and advance it, and close releases the array.
 */
package compression.util;

import SevenZip.IInStream;

import compression.Setup;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the whole input into memory at construction, starting with a buffer of
 * Setup.LENGTH_7ZIP bytes, and serves seeks and reads from that array.
 */
public class CachedInputStream extends IInStream {
	
	// Used for seek
	public static final int STREAM_SEEK_SET = 0;
	public static final int STREAM_SEEK_CUR = 1;
	public static final int STREAM_SEEK_END = 2;
	
	byte[] cache;
	/**
	 * Index of the next byte to read. Seek does not clamp it; reads treat any position at or past
	 * the end as end of stream.
	 */
	public int pointer;
	
	public CachedInputStream(InputStream inStream) throws IOException {
		cache = Util.getBytes(inStream, Setup.LENGTH_7ZIP);
		pointer = 0;
	}
	
	/**
	 * Returns the new position; an unrecognised origin leaves pointer unchanged.
	 */
	public long Seek(long offset, int seekOrigin) throws IOException {
		if (seekOrigin==STREAM_SEEK_SET)
			pointer = (int)offset;
		else if (seekOrigin==STREAM_SEEK_CUR)
			pointer = (int) (pointer+offset);
		else if (seekOrigin==STREAM_SEEK_END)
			pointer = cache.length;
		return pointer;
	}
	
	public int read() throws IOException {
		if (pointer>=cache.length)
			return -1;
		return cache[pointer++] & 0xFF;
	}
	
	public int read(byte b[], int off, int len) throws IOException {
		if (b == null) {
			throw new NullPointerException();
		} else if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return 0;
		}

		// For example, with a 100-byte cache, pointer 90 and len 50, this copies 10 bytes and
		// moves pointer to 100, so the next call returns -1.
		int maxReadLength = cache.length - pointer;
		if (maxReadLength <= 0)
			return -1;
		int readLength = Math.min(maxReadLength, len);
		
		System.arraycopy(cache, pointer, b, off, readLength);
		pointer += readLength;
		
		return readLength;
	}
	
	public int read(byte[] b, int len) throws IOException {
		return read(b, 0, len);
	}
	
	public void close() throws IOException {
		cache = null;
	}
}
