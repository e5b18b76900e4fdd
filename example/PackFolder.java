import compression.Setup;
import compression.SimpleFile;
import compression.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Packs a folder into numbered SimpleFile parts, the items of data.7z:
 * java -cp target/classes example/PackFolder.java FOLDER PARTS_DIR
 */
public class PackFolder {

	public static void main(String[] args) throws IOException {
		String folder = new File(args[0]).getPath().replace(File.separator, "/");
		SimpleFile simpleFile = new SimpleFile();
		// cap removes the folder from each name, so names are relative to it
		simpleFile.addFile(new File(folder), folder + "/");
		ArrayList<SimpleFile> parts = simpleFile.devide(Setup.LENGTH_7ZIP_ENTRY);
		new File(args[1]).mkdirs();
		// zero-padded numbers keep the parts in order
		int digits = String.valueOf(parts.size()).length();
		for (int i = 0; i < parts.size(); i++) {
			File part = new File(args[1], "part" + Util.getDigits(i, digits) + SimpleFile.MIME_ENDING);
			try (OutputStream out = new FileOutputStream(part)) {
				parts.get(i).writeTo(out);
			}
		}
	}
}
