package SevenZip;

import SevenZip.Archive.IArchiveExtractCallback;
import SevenZip.Archive.IInArchive;

import compression.Setup;
import compression.util.DirectAccessByteArrayOutputStream;

import java.io.OutputStream;

/**
 * Hands each extracted item, a SimpleFile part, on to Setup.putNewBytes.
 */
public class ArchiveExtractCallback implements IArchiveExtractCallback {

	public int NumErrors = 0;
	
	private IInArchive archive;
	private String filename;
	private DirectAccessByteArrayOutputStream out;
	
	public ArchiveExtractCallback(IInArchive archive) {
		this.archive = archive;
	}
	
	public OutputStream GetStream(int index) {
		filename = archive.getItemName(index);
		// A new stream of exactly the item's size for each item: toByteArray then hands on the
		// buffer itself, which the Generator may still be queuing while the next item is read.
		out = new DirectAccessByteArrayOutputStream((int) archive.getItemSize(index));
		return out;
	}
	
	public void SetOperationResult(int result) {
		if (result != RESULT_OK) {
			NumErrors++;
			System.out.println("[item] error in " + filename);
			return;
		}
		byte[] bytes = out.toByteArray();
		Setup.putNewBytes(filename, bytes, 0, bytes.length);
	}
	
}
