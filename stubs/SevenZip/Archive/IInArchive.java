// Stand-in for the 7z reader library's archive type, which no registry serves: only what this
// project uses of it.
package SevenZip.Archive;

import SevenZip.IInStream;

import java.io.IOException;

/**
 * An archive that is opened from a stream and hands its items to a callback. The int results are
 * 0 on success and non-zero on failure.
 */
public interface IInArchive {

	int Open(IInStream stream) throws IOException;

	/**
	 * indices null with numItems -1 extracts every item in the archive's order; testMode 0
	 * extracts.
	 */
	int Extract(int[] indices, int numItems, int testMode, IArchiveExtractCallback callback) throws IOException;

	String getItemName(int index);

	long getItemSize(int index);

	void close() throws IOException;
}
