// Stand-in for the 7z reader library's extraction callback type, which no registry serves: only
// what this project uses of it.
package SevenZip.Archive;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Receives the items of an archive one after another.
 */
public interface IArchiveExtractCallback {

	int RESULT_OK = 0;
	int RESULT_ERROR = 1;

	/**
	 * Returns the stream that the decoded bytes of the item at index are written to.
	 */
	OutputStream GetStream(int index) throws IOException;

	/**
	 * Called once the item of the last GetStream has been written: RESULT_OK, or RESULT_ERROR when
	 * it could not be decoded.
	 */
	void SetOperationResult(int result) throws IOException;
}
