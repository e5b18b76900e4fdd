// Stand-in for the 7z reader library's input stream type, which no registry serves:
// only what this project uses of it.
package SevenZip;

import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that the archive reader can move around in.
 */
public abstract class IInStream extends InputStream {

	/**
	 * Moves the read position by offset from seekOrigin (0: start, 1: current position, 2: end)
	 * and returns the new position.
	 */
	public abstract long Seek(long offset, int seekOrigin) throws IOException;
}
