/*
 * Packs files into one flat container of back-to-back records, each a two-byte big-endian name
 * length, the name bytes, a four-byte big-endian content length and the content. Records come from
 * parsing existing containers (addSimpleFile), from files on disk (addFile), or from each member
 * of a jar, stored under a name like "lib/x!p/A.class". devide groups records by a byte budget,
 * and getBytes or writeTo write them back out in list order. create rebuilds the files into a
 * name-to-bytes map, regrouping "!" names into in-memory jars, and create(String) writes that map
 * under a directory.
 */
package compression;

import compression.util.DirectAccessByteArrayOutputStream;
import compression.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

public class SimpleFile {
	
	public static final String MIME_ENDING = ".sfile";
	
	/**
	 * Records in the order they were added; this is also the order they are serialized and split
	 * in.
	 */
	private ArrayList<Entry> files = new ArrayList<Entry>();
	
	public SimpleFile() {
	}
	
	public void addSimpleFile(byte[] bytes) {
		addSimpleFile(bytes, 0, bytes.length);
	}
	
	/**
	 * Walks records while offset is below length, advancing by each record's total size. Each
	 * Entry keeps a reference to this array instead of copying it. A parse error is printed and
	 * ends the walk, keeping the records already added.
	 */
	public void addSimpleFile(byte[] bytes, int offset, int length) {
		try {
			while (offset < length) {
				Entry entry = new Entry(bytes, offset);
				files.add(entry);
				offset += entry.getLength();
			}
		}
		catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	
	/**
	 * Util.getBytes reads the stream to its end and closes it.
	 */
	public void addSimpleFile(InputStream in) {
		try {
			addSimpleFile(Util.getBytes(in, 0));
		}
		catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	
	public void addSimpleFile(String simpleFile) {
		try {
			addSimpleFile(new FileInputStream(simpleFile));
		}
		catch (Exception exc) {
			exc.printStackTrace();
		}
	}
	
	/**
	 * A directory is scanned one level deep for names ending in MIME_ENDING. Any other path is
	 * loaded as a single container, and IO errors there are ignored silently.
	 */
	public void addSimpleFiles(String dir) {
		File dirFile = new File(dir);
		if (dirFile.isDirectory()) {
			File[] entries = dirFile.listFiles();
			if (entries != null)
				for (File entry : entries) {
					if (entry.getName().endsWith(MIME_ENDING)) {
						try {
							FileInputStream in = new FileInputStream(entry);
							addSimpleFile(in);
							in.close();
						}
						catch (IOException exc) {
							exc.printStackTrace();
						}
					}
				}
		}
		else {
			try {
				FileInputStream in = new FileInputStream(dirFile);
				addSimpleFile(in);
				in.close();
			}
			catch (IOException ioe) {
			}
		}
	}
	
	/**
	 * Recurses into directories. The stored name is the path with separators turned into '/' and
	 * every occurrence of cap removed, e.g. "base/docs/a.txt" with cap "base/" becomes
	 * "docs/a.txt".
	 */
	public void addFile(File file, String cap) {
		if (file.isDirectory()) {
			File[] entries = file.listFiles();
			if (entries != null)
				for (File entry : entries)
					addFile(entry, cap);
		}
		else {
			String filename = file.getPath().replace(File.separator, "/").replace(cap, "");
			System.out.println("filename: "+filename);
			// A jar is not stored whole: each member becomes its own record, named with ".jar"
			// replaced by "!". For example, member "p/A.class" of "lib/x.jar" becomes
			// "lib/x!p/A.class", which create later packs back into "lib/x.jar".
			if (filename.endsWith(".jar")) {
				try (JarFile jarFile = new JarFile(file)) {
					String jarName = filename.replace(".jar", "!");
					Enumeration<JarEntry> entries = jarFile.entries();
					while (entries.hasMoreElements()) {
						JarEntry jarEntry = entries.nextElement();
						filename = jarName+jarEntry.getName().replace(File.separator, "/");
						// The member's size from the jar entry decides the content length written
						// into the record.
						Entry entry = new Entry(filename, jarFile.getInputStream(jarEntry), (int)jarEntry.getSize());
						files.add(entry);
					}
				}
				catch (IOException exc) {
					exc.printStackTrace();
				}
			}
			else {
				try {
					byte[] bytes = Util.getBytes(new FileInputStream(file), (int)file.length());
					files.add(new Entry(filename, bytes));
				}
				catch (IOException exc) {
					exc.printStackTrace();
				}
			}
		}
	}
	
	public void addFile(String filename, String cap) {
		addFile(new File(filename), cap);
	}
	
	public Collection<Entry> getFiles() {
		return new ArrayList<Entry>(files);
	}
	
	/**
	 * Packs greedily: a new group starts when the next record would push the running total above
	 * bytesPerFile. For example, with a budget of 100 and record lengths 60, 50 and 30, the groups
	 * are [60] and [50, 30].
	 */
	public ArrayList<SimpleFile> devide(int bytesPerFile) {
		ArrayList<SimpleFile> simpleFiles = new ArrayList<SimpleFile>();
		SimpleFile simpleFile = new SimpleFile();
		int length = 0;
		System.out.println("Files included: "+files.size());
		for (Entry entry : files) {
			if (length + entry.getLength() > bytesPerFile) {
				simpleFiles.add(simpleFile);
				simpleFile = new SimpleFile();
				length = 0;
			}
			simpleFile.files.add(entry);
			length += entry.getLength();
		}
		// The last group is kept only if it holds some bytes.
		if (length > 0)
			simpleFiles.add(simpleFile);
		System.out.println("SimpleFile devided in "+simpleFiles.size()+" parts.");
		return simpleFiles;
	}
	
	/**
	 * The output has the same layout addSimpleFile(byte[]) parses. A record that fails to write is
	 * printed and skipped.
	 */
	public byte[] getBytes() {
		ByteArrayOutputStream cache = new ByteArrayOutputStream();
		for (Entry entry : files)
			try {
				entry.writeTo(cache);
			} catch (IOException e) {
				e.printStackTrace();
			}
		return cache.toByteArray();
	}
	
	public void writeTo(OutputStream out) throws IOException {
		for (Entry entry : files)
			entry.writeTo(out);
	}
	
	/**
	 * Paths are built by plain concatenation, so targetDir "out/" with key "docs/a.txt" gives
	 * "out/docs/a.txt". Keys with a ".." component are skipped.
	 */
	public void create(String targetDir) {
		HashMap<String, byte[]> files = new HashMap<String, byte[]>();
		create(files);
		// Write files out
		for (String key : files.keySet()) {
			if (hasParentReference(key)) {
				System.out.println("skipped: "+key);
				continue;
			}
			File file = new File(targetDir+key);
			file.getParentFile().mkdirs();
			try {
				FileOutputStream out = new FileOutputStream(file);
				out.write(files.get(key));
				out.close();
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
	}
	
	/**
	 * Splits on forward or back slashes and reports whether any component is exactly "..".
	 */
	private static boolean hasParentReference(String name) {
		for (String part : name.split("[/\\\\]"))
			if (part.equals(".."))
				return true;
		return false;
	}
	
	/**
	 * Plain records go into the map as copies of their content. Records with '!' are written into
	 * a jar named by the text before the first '!'. Each jar stays open until every record is
	 * seen, since members of one jar may be scattered through the list.
	 */
	public void create(HashMap<String, byte[]> files) {
		// Collect files in Jars, new files were put into the hashMap
		HashMap<String, DirectAccessByteArrayOutputStream> jarBytes = new HashMap<String, DirectAccessByteArrayOutputStream>();
		HashMap<String, JarOutputStream> jarStreams = new HashMap<String, JarOutputStream>();
		for (Entry entry : this.files)
			if (entry.getFilename().contains("!")) {
				String jarName = entry.getFilename().substring(0, entry.getFilename().indexOf("!"));
				JarOutputStream out = jarStreams.get(jarName);
				if (out == null) {
					// Create new jar
					DirectAccessByteArrayOutputStream bytes = new DirectAccessByteArrayOutputStream(1<<20);
					jarBytes.put(jarName, bytes);
					try {
						out = new JarOutputStream(bytes);
						jarStreams.put(jarName, out);
					} catch (IOException exc) {
						exc.printStackTrace();
					}
				}
				String entryName = entry.getFilename().substring(entry.getFilename().indexOf("!")+1);
				try {
					out.putNextEntry(new JarEntry(entryName));
					entry.writeFilebytesTo(out);
					out.closeEntry();
				} catch (IOException exc) {
					exc.printStackTrace();
				}
			}
			else
				files.put(entry.getFilename(), entry.getFilebytes());
		// Write jars out
		for (String key : jarStreams.keySet()) {
			try {
				// Closing the JarOutputStream writes the zip central directory, so the bytes are
				// only complete after this call.
				jarStreams.get(key).close();
			} catch (IOException exc) {
				exc.printStackTrace();
			}
			files.put(key+".jar", jarBytes.get(key).toByteArray());
		}
	}
	
	/**
	 * A view over one record inside a byte array: offset is where the record starts and length is
	 * its total size. The name and content are decoded from the array on every call.
	 */
	public static class Entry {
		
		private byte[] bytes;
		private int offset = 0;
		private int length;
		
		/**
		 * create an entry from the data
		 */
		private Entry(String filename, byte[] filebytes) {
			short namelength = (short) filename.length();
			
			// For example, name "a/b" with 10 content bytes gives 2+3+4+10 = 19 bytes.
			length = 2+namelength+4+filebytes.length;//2+filename-4+filebytes
			bytes = new byte[length];
			bytes[0] = (byte) (namelength >>> 8);//namelength
			bytes[1] = (byte) (namelength & 0xFF);//namelength
			System.arraycopy(filename.getBytes(), 0, bytes, 2, namelength);//filename
			bytes[2+namelength+0] = (byte) ((filebytes.length >>> 24) & 0xFF);//filelength
			bytes[2+namelength+1] = (byte) ((filebytes.length >>> 16) & 0xFF);//filelength
			bytes[2+namelength+2] = (byte) ((filebytes.length >>> 8) & 0xFF);//filelength
			bytes[2+namelength+3] = (byte) (filebytes.length & 0xFF);//filelength
			System.arraycopy(filebytes, 0, bytes, 2+namelength+4, filebytes.length);//filebytes
		}
		
		/**
		 * Same layout as above, with the content read from the stream, which is closed here. Bytes
		 * that a single read does not fill stay zero; a failed read is thrown.
		 */
		private Entry(String filename, InputStream in, int length) throws IOException {
			int namelength = filename.length();
			this.length = 2+namelength+4+length;//2+filename-4+filebytes
			bytes = new byte[this.length];
			int offset = 0;
			bytes[offset++] = (byte) (namelength >>> 8);//namelength
			bytes[offset++] = (byte) (namelength & 0xFF);//namelength
			System.arraycopy(filename.getBytes(), 0, bytes, 2, namelength);//filename
			offset += namelength;
			bytes[offset++] = (byte) ((length >>> 24) & 0xFF);//filelength
			bytes[offset++] = (byte) ((length >>> 16) & 0xFF);//filelength
			bytes[offset++] = (byte) ((length >>> 8) & 0xFF);//filelength
			bytes[offset++] = (byte) (length & 0xFF);//filelength
			BufferedInputStream inBuffer = new BufferedInputStream(in);
			try {
				inBuffer.read(bytes, offset, length);
			}
			finally {
				inBuffer.close();
			}
		}
		
		/**
		 * read an entry from the bytes/ offset
		 */
		private Entry(byte[] bytes, int offset) {
			this.bytes = bytes;
			this.offset = offset;
			offset += 2+ ((bytes[offset]&0xFF) << 8 | bytes[offset+1]&0xFF);//namelength + filename
			int filebytesLength = ((bytes[offset++]&0xFF) << 24) | ((bytes[offset++]&0xFF) << 16) | ((bytes[offset++]&0xFF) << 8) | (bytes[offset++]&0xFF);
			length = (offset - this.offset) + filebytesLength;
		}
		
		/**
		 * Decodes the name bytes with the platform default charset.
		 */
		public String getFilename() {
			int offset = this.offset;
			int namelength = (bytes[offset]&0xFF) << 8 | bytes[offset+1]&0xFF;
			return new String(bytes, offset+2, namelength);
		}
		
		public int getLength() {
			return length;
		}
		
		public byte[] getFilebytes() {
			int offset = this.offset;
			offset += 2+ ((bytes[offset]&0xFF) << 8 | bytes[offset+1]&0xFF);//namelength + filename
			int filebytesLength = ((bytes[offset++]&0xFF) << 24) | ((bytes[offset++]&0xFF) << 16) | ((bytes[offset++]&0xFF) << 8) | (bytes[offset++]&0xFF);
			byte[] filebytes = new byte[filebytesLength];
			System.arraycopy(bytes, offset, filebytes, 0, filebytesLength);
			return filebytes;
		}
		
		/**
		 * Writes the content straight from the backing array, without the copy that getFilebytes
		 * makes.
		 */
		public void writeFilebytesTo(OutputStream out) throws IOException {
			int offset = this.offset;
			offset += 2+ ((bytes[offset]&0xFF) << 8 | bytes[offset+1]&0xFF);//namelength + filename
			int filebytesLength = ((bytes[offset++]&0xFF) << 24) | ((bytes[offset++]&0xFF) << 16) | ((bytes[offset++]&0xFF) << 8) | (bytes[offset++]&0xFF);
			out.write(bytes, offset, filebytesLength);
		}
		
		/**
		 * Returns the backing array itself when the record fills it from position 0, as records
		 * built by the first two constructors do; otherwise it returns a copy of the record's
		 * range.
		 */
		public byte[] getBytes() {
			if (offset<=0 && length == bytes.length)
				return bytes;
			else {
				byte[] bytes = new byte[length];
				System.arraycopy(this.bytes, offset, bytes, 0, length);
				return bytes;
			}
		}
		
		/**
		 * Writes the whole raw record, including both length headers and the name.
		 */
		public void writeTo(OutputStream out) throws IOException {
			out.write(bytes, offset, length);
		}
		
	}
	
}
