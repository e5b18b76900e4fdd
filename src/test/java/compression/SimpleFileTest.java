/*
 * Tests SimpleFile's packing, reading, splitting and writing. It checks four things. A getBytes,
 * addSimpleFile and create round trip must keep plain files and jar members byte for byte. devide
 * must keep entry order. create must skip names that climb out of the target. addFile and
 * Util.getAllFiles must pass over a folder whose listing is null. The serialise helper builds raw
 * entries directly, so splitting and path tests need no files on disk.
 */
package compression;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import compression.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void roundTripGivesTheSameFilesAndJarMembers() throws Exception {
		File in = tmp.newFolder("in");
		new File(in, "docs").mkdir();
		Files.write(new File(in, "docs/a.txt").toPath(), "text".getBytes());
		// 200,000 random bytes make this member far larger than the others.
		byte[] big = new byte[200_000];
		new Random(2).nextBytes(big);
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(in, "app.jar")))) {
			jar.putNextEntry(new JarEntry("com/X.class"));
			jar.write("x".getBytes());
			jar.putNextEntry(new JarEntry("res/big.bin"));
			jar.write(big);
		}
		SimpleFile packed = new SimpleFile();
		// The cap is the folder path with forward slashes and a trailing slash, so stored names
		// start at docs/ and app.jar.
		packed.addFile(in, in.getPath().replace(File.separator, "/") + "/");

		SimpleFile read = new SimpleFile();
		read.addSimpleFile(packed.getBytes());
		File out = tmp.newFolder("out");
		read.create(out.getPath() + File.separator);

		assertEquals("text", new String(Files.readAllBytes(new File(out, "docs/a.txt").toPath())));
		try (JarFile jar = new JarFile(new File(out, "app.jar"))) {
			assertArrayEquals("x".getBytes(), jar.getInputStream(jar.getEntry("com/X.class")).readAllBytes());
			assertArrayEquals(big, jar.getInputStream(jar.getEntry("res/big.bin")).readAllBytes());
			// The jar must hold exactly its two members, with nothing added.
			assertEquals(2, jar.size());
		}
		assertEquals(2, out.list().length);
	}

	@Test
	public void devideKeepsOrderAndGivesALargeEntryItsOwnPart() {
		// entry lengths: 6 + name + content, so a, b and d are 17 bytes and c is 107
		SimpleFile simpleFile = new SimpleFile();
		// devide(40) with a and b gives 17 + 17 = 34, within 40. Adding c (107) would pass 40, so
		// c starts a part of its own even though it alone exceeds 40. d then starts another, since
		// 107 + 17 > 40.
		simpleFile.addSimpleFile(serialise("a", 10, "b", 10, "c", 100, "d", 10));

		List<String> parts = new ArrayList<>();
		for (SimpleFile part : simpleFile.devide(40))
			parts.add(names(part));
		assertEquals(List.of("ab", "c", "d"), parts);
	}

	@Test
	public void createSkipsNamesThatLeaveTheTarget() throws Exception {
		SimpleFile simpleFile = new SimpleFile();
		// Covers a leading "..", a ".." after a folder, and the same with backslashes; only
		// ok/a.txt stays inside.
		simpleFile.addSimpleFile(serialise("../up.txt", 1, "in/../../up2.txt", 1, "in\\..\\..\\up3.txt", 1, "ok/a.txt", 1));
		File target = tmp.newFolder("base", "target");
		simpleFile.create(target.getPath() + File.separator);

		assertTrue(new File(target, "ok/a.txt").isFile());
		// base holds only target, so nothing was written beside it.
		assertEquals(List.of("target"), List.of(target.getParentFile().list()));
		assertEquals(List.of("ok"), List.of(target.list()));
	}

	@Test
	public void aFolderThatCannotBeListedIsSkipped() throws Exception {
		// listFiles gives null for a folder that cannot be read
		File locked = new File(tmp.newFolder("locked").getPath()) {
			public File[] listFiles() {
				return null;
			}
		};
		SimpleFile simpleFile = new SimpleFile();
		simpleFile.addFile(locked, "");
		assertEquals(0, simpleFile.getFiles().size());
		ArrayList<File> files = new ArrayList<>();
		Util.getAllFiles(locked, files);
		assertEquals(0, files.size());
	}

	/** Entries in SimpleFile's layout, from name and content size pairs. */
	private static byte[] serialise(Object... nameAndSize) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < nameAndSize.length; i += 2) {
			String name = (String) nameAndSize[i];
			int size = (Integer) nameAndSize[i + 1];
			// The 6 bytes are the 2-byte short name length and the 4-byte int size. The content is
			// left zeroed, so "a" with 10 gives 2 + 1 + 4 + 10 = 17.
			out.writeBytes(ByteBuffer.allocate(6 + name.length() + size)
					.putShort((short) name.length()).put(name.getBytes()).putInt(size).array());
		}
		return out.toByteArray();
	}

	private static String names(SimpleFile simpleFile) {
		StringBuilder names = new StringBuilder();
		// Names are concatenated with no separator, so a part holding a and b reads "ab".
		for (SimpleFile.Entry entry : simpleFile.getFiles())
			names.append(entry.getFilename());
		return names.toString();
	}
}
