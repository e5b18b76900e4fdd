// Stand-in for the 7z reader library's 7z handler, which no registry serves: it hands the reading
// and decoding on to Apache Commons Compress.
package SevenZip.Archive.SevenZip;

import SevenZip.IInStream;
import SevenZip.Archive.IArchiveExtractCallback;
import SevenZip.Archive.IInArchive;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;

public class Handler implements IInArchive {

	private static final int S_OK = 0;
	private static final int S_FALSE = 1;

	private SevenZFile archive;
	private List<SevenZArchiveEntry> entries = new ArrayList<>();

	/**
	 * Reads the whole stream from its start; answers S_FALSE when it is not a readable 7z archive.
	 */
	public int Open(IInStream stream) throws IOException {
		stream.Seek(0, 0);
		try {
			archive = SevenZFile.builder()
					.setSeekableByteChannel(new SeekableInMemoryByteChannel(stream.readAllBytes())).get();
		} catch (IOException exc) {
			System.out.println("not a readable 7z archive: " + exc.getMessage());
			return S_FALSE;
		}
		archive.getEntries().forEach(entries::add);
		return S_OK;
	}

	/**
	 * Only indices null and numItems -1 (every item) and testMode 0 are served. Folders are
	 * skipped; an item that fails to decode is reported with RESULT_ERROR.
	 */
	public int Extract(int[] indices, int numItems, int testMode, IArchiveExtractCallback callback) throws IOException {
		byte[] buffer = new byte[1 << 16];
		SevenZArchiveEntry entry;
		for (int index = 0; (entry = archive.getNextEntry()) != null; index++) {
			if (entry.isDirectory())
				continue;
			OutputStream out = callback.GetStream(index);
			int result = IArchiveExtractCallback.RESULT_OK;
			try {
				for (int n; (n = archive.read(buffer)) > 0; )
					out.write(buffer, 0, n);
			} catch (IOException exc) {
				System.out.println("cannot decode " + entry.getName() + ": " + exc.getMessage());
				result = IArchiveExtractCallback.RESULT_ERROR;
			}
			callback.SetOperationResult(result);
		}
		return S_OK;
	}

	public String getItemName(int index) {
		return entries.get(index).getName();
	}

	public long getItemSize(int index) {
		return entries.get(index).getSize();
	}

	public void close() throws IOException {
		if (archive != null)
			archive.close();
	}
}
