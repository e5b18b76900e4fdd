package SevenZip;

/**
 * Interface to get output data stream.
 * 
 */
public interface ICompressSetOutStream {
	/**
	 * This method is called by decoder to get data output stream.
	 * 
	 * @param outStream
	 *            output stream.
	 * @return int
	 */
	int SetOutStream(java.io.OutputStream outStream);

	/**
	 * This method is called by decoder to know that data was written in buffer.
	 * 
	 * @return int
	 */
	int ReleaseOutStream();
}
