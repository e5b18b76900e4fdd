/*
 * Tests the installer end to end and its failure paths. The first test packs a folder holding a
 * nested text file and a two-member jar into SimpleFile parts split with devide(40). It writes
 * them as a 7z archive under Setup.SEVEN_ZIP_FILE at the test classpath root, then runs Setup.main
 * and Setup.install into an empty folder and compares what comes out. The second test expects
 * random bytes, a corrupted archive and a failing read each to end in an exception. The sevenZip
 * helper turns the list of parts into archive bytes with Commons Compress.
 */
package compression;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import SevenZip.J7zip;

import compression.util.CachedInputStream;

import java.awt.HeadlessException;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs headless: the window is not shown, and the error dialogs throw HeadlessException instead of
 * waiting and exiting.
 */
public class SetupTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void installsDataFromTheArchive() throws Exception {
		File payload = tmp.newFolder("payload");
		write(new File(payload, "docs/sub/readme.txt"), "read me".getBytes());
		new File(payload, "lib").mkdir();
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(payload, "lib/app.jar")))) {
			for (String name : new String[] {"a/One.class", "a/Two.class"}) {
				jar.putNextEntry(new JarEntry(name));
				jar.write(name.getBytes());
			}
		}
		SimpleFile simpleFile = new SimpleFile();
		simpleFile.addFile(payload, payload.getPath().replace(File.separator, "/") + "/");
		// small parts, so that the jar's members arrive in several items
		List<byte[]> parts = new ArrayList<>();
		for (SimpleFile part : simpleFile.devide(40))
			parts.add(part.getBytes());
		// Resolves the folder or jar that the test classes were loaded from, and the archive is
		// written there under its expected name.
		Path classpathRoot = Paths.get(SetupTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Files.write(classpathRoot.resolve(Setup.SEVEN_ZIP_FILE), sevenZip(parts));

		// main runs first, with no arguments, and install then writes into a fresh, empty target
		// folder.
		Setup.main(new String[0]);
		File target = tmp.newFolder("target");
		Setup.install(target.getPath());

		assertArrayEquals("read me".getBytes(), Files.readAllBytes(new File(target, "docs/sub/readme.txt").toPath()));
		try (JarFile jar = new JarFile(new File(target, "lib/app.jar"))) {
			for (String name : new String[] {"a/One.class", "a/Two.class"})
				assertArrayEquals(name.getBytes(), jar.getInputStream(jar.getEntry(name)).readAllBytes());
		}
		// Only docs and lib may appear at the top level, so no part name or extra file may leak
		// into the target.
		assertEquals(2, target.list().length);
	}

	@Test
	public void abortsOnUnreadableOrBrokenArchive() throws Exception {
		byte[] random = new byte[5000];
		new Random(1).nextBytes(random);
		// 5000 random bytes carry no 7z signature, and running headless turns the error dialog
		// into HeadlessException.
		assertThrows(HeadlessException.class, () -> J7zip.extract(new CachedInputStream(new ByteArrayInputStream(random))));

		// random content is stored as it is behind the 32-byte signature header: a flipped byte
		// there fails the item's checksum
		List<byte[]> parts = new ArrayList<>();
		parts.add(random);
		byte[] archive = sevenZip(parts);
		// Index 1032 is byte 1000 of the single stored item, well inside its 5000 bytes.
		archive[32 + 1000] ^= 1;
		assertThrows(HeadlessException.class, () -> J7zip.extract(new CachedInputStream(new ByteArrayInputStream(archive))));

		// a failed read of data.7z is thrown, not taken for an empty archive
		InputStream failing = new SequenceInputStream(new ByteArrayInputStream(archive), new InputStream() {
			public int read() throws IOException {
				throw new IOException("read failed");
			}
		});
		// The sequence yields the whole valid archive and then throws, so the exception must
		// surface from the constructor's read.
		assertThrows(IOException.class, () -> new CachedInputStream(failing));
	}

	/**
	 * Parent folders are created first, since docs/sub does not exist yet.
	 */
	private static void write(File file, byte[] bytes) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
	}

	/**
	 * Each part becomes one entry named partN plus MIME_ENDING, in list order, and the File
	 * argument only feeds the entry's attributes while write supplies the content.
	 */
	private byte[] sevenZip(List<byte[]> parts) throws IOException {
		File file = tmp.newFile();
		try (SevenZOutputFile out = new SevenZOutputFile(file)) {
			for (int i = 0; i < parts.size(); i++) {
				out.putArchiveEntry(out.createArchiveEntry(new File("part" + i + ".sfile"), "part" + i + SimpleFile.MIME_ENDING));
				out.write(parts.get(i));
				out.closeArchiveEntry();
			}
		}
		return Files.readAllBytes(file.toPath());
	}
}
