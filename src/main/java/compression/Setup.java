/*
 * Runs a self-extracting installer: a bundled 7-Zip archive, data.7z, is unpacked into memory
 * while a small undecorated window asks where the result should go. main starts the window on its
 * own thread, opens the archive from the class path or else from the working directory, passes it
 * to J7zip.extract and then calls Generator.close. putNewBytes hands byte arrays to the Generator,
 * which packs entries named "jar!entry" into in-memory jar files and caches every other entry as a
 * plain file. install is started from a button; it waits for the Generator thread to end, then
 * writes each cached file below the chosen directory.
 */
package compression;

import SevenZip.J7zip;

import compression.util.CachedInputStream;
import compression.util.Util;
import compression.util.WindowDragger;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.locks.LockSupport;
import java.util.jar.JarEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileFilter;

public class Setup {

    /**
     * Sizes in bytes: 1 MiB here, 3.5 MiB (3670016) and 2.5 MiB (2621440) below; the last is the
     * starting capacity of the in-memory jar buffer.
     */
    public static final int LENGTH_7ZIP_ENTRY = 1024 * 1024;
    public static final int LENGTH_7ZIP = 7 * LENGTH_7ZIP_ENTRY / 2;
    public static final int LENGTH_JAR_FILE = 5 * LENGTH_7ZIP_ENTRY / 2;
    public static final String SEVEN_ZIP_FILE = "data.7z";
    /**
     * Taken when the class is initialized, so every "total in" figure counts from the start of the
     * program.
     */
    public static final long STARTTIME = System.currentTimeMillis();
    /**
     * True only with more than one processor; it chooses between a background Generator thread and
     * doing the packing on the calling thread.
     */
    public static final boolean MULTITHREADING = Runtime.getRuntime().availableProcessors() > 1;
    /**
     * Shared by main, putNewBytes and install; main assigns it before extraction starts, so the
     * other two depend on main having reached that point.
     */
    private static Generator generator;

    public static void main(String[] args) {

        try {

            // Captured so the window thread can lower main's priority on a single-processor
            // machine.
            final Thread mainThread = Thread.currentThread();

            // show GUI
            new Thread() {

                @Override
                public void run() {
                    setPriority(Thread.MAX_PRIORITY);
                    Locale.setDefault(Locale.ENGLISH);
                    Util.setWindowsLookAndFeel();
                    new MessageFrame();
                    if (!MULTITHREADING) {
                        // With one processor this keeps extraction below the window thread, so the
                        // window still responds while main works.
                        mainThread.setPriority(4);
                    }
                }
            }.start();

            // Created before extraction so putNewBytes has a target; in single-thread mode the
            // thread is started later, by install.
            generator = new Generator(MULTITHREADING);

            if (MULTITHREADING) {
                generator.start();
            } else {
                Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            }

            CachedInputStream data;
            try {
                // getResource returns null when data.7z is not on the class path, and calling
                // openStream on that null throws the NullPointerException that selects the
                // fallback below.
                data = new CachedInputStream(Setup.class.getResource("/" + SEVEN_ZIP_FILE).openStream());
            } catch (NullPointerException ex) {
                // resource not found, fall back to data.7z in the working directory
                data = new CachedInputStream(new FileInputStream("./" + SEVEN_ZIP_FILE));
            }

            long time = System.currentTimeMillis();

            J7zip.extract(data);
            data.close();

            // after all files have been written call "closed"-method
            generator.close();

            // In multithreaded mode the total time is printed by the Generator when it finishes,
            // because packing may still be running here.
            if (MULTITHREADING) {
                System.out.printf("extracted in \t%5dms\n", (System.currentTimeMillis() - time));
            } else {
                System.out.printf("total in \t%5dms\n", (System.currentTimeMillis() - STARTTIME));
            }

        } catch (Throwable t) {

            handleError(t);
        }
    }

    /**
     * Shared by all threads, so any failure ends the whole process with status 1 once the dialog
     * is dismissed.
     */
    public static void handleError(Throwable t) {

        t.printStackTrace();
        JOptionPane.showMessageDialog(null, t, "Error", JOptionPane.ERROR_MESSAGE);
        System.exit(1);
    }

    // with multithreading, the byte array is queued for the Generator,
    // otherwise the calling thread does the work.
    public static void putNewBytes(String filename, byte[] bytes, int offset, int length) {

        if (MULTITHREADING) {
            // The lock matches the one run() takes when removing, because LinkedList is not
            // thread-safe.
            synchronized (generator.queue) {
                generator.queue.add(new Generator.Input(filename, bytes));
            }

            // A busy Generator loops back and sees the new item before it parks again. An unpark
            // given before park makes the next park return at once, so this wakeup is not lost.
            if (!generator.running) {
                LockSupport.unpark(generator);
            }

        } else {
            // Single-thread mode: the entry is packed at once on the calling thread, using the
            // given offset and length.
            generator.write(bytes, offset, length);
        }
    }

    public static void install(String target) {

        try {

            // Ensures names join correctly, e.g. "/home/u/out" plus "a.txt" gives
            // "/home/u/out/a.txt".
            if (!target.endsWith(File.separator)) {
                target += File.separator;
            }

            File targetFile = new File(target);
            targetFile.mkdirs();

            // In single-thread mode the thread only has to run its final steps. Once closed is set
            // and the queue is empty, run() returns, and its finally block moves any open jar into
            // filesCache.
            if (!MULTITHREADING) {
                generator.start();
            }

            // wait until the generator has finished
            while (generator.isAlive()) {
                try {
                    // Each pass wakes a parked Generator so it checks closed again. An
                    // InterruptedException only repeats the wait while the thread is alive.
                    LockSupport.unpark(generator);
                    generator.join();
                } catch (InterruptedException ex) {
                }
            }

            long time = System.currentTimeMillis();

            // Files are written in 128 KiB slices; a 300000-byte file goes out as 131072, 131072
            // and 37856 bytes.
            final int stepWidth = 1024 * 128;
            final java.nio.file.Path targetPath = targetFile.getCanonicalFile().toPath();

            // all files have been extracted, now write them into filesystem
            for (Generator.Input entry : generator.filesCache) {

                File file = new File(target + entry.filename);
                // Path.startsWith compares whole name elements, so "/out2/x" does not count as
                // inside "/out". A name such as "../x" resolves outside the target and stops the
                // install through handleError; files already written stay.
                if (!file.getCanonicalFile().toPath().startsWith(targetPath)) {
                    throw new IOException("Entry lies outside the target directory: " + entry.filename);
                }
                // Creates folders for nested names such as "lib/a.jar".
                file.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(file, false);
                byte[] bytes = entry.bytes;

                for (int i = 0; i < bytes.length; i += stepWidth) {
                    out.write(bytes, i, Math.min(stepWidth, bytes.length - i));
                }

                out.close();
            }

            System.out.printf("written in \t%5dms\n", (System.currentTimeMillis() - time));
            System.out.println("\nData has been successfully extracted into\n'" + target + "'");

        } catch (Throwable t) {
            handleError(t);
        }
    }

    /**
     * Thread that turns extracted bytes into finished files. Input arrives through queue, results
     * collect in filesCache, and install reads filesCache only after this thread has ended.
     */
    private static class Generator extends Thread {

        /**
         * A single buffer holds the jar currently being built; closeJar resets it, so only one jar
         * is open at a time.
         */
        private ByteArrayOutputStream outBytes = new ByteArrayOutputStream(LENGTH_JAR_FILE);
        private ZipOutputStream jarStream;
        private String jarName;
        /**
         * Kept in completion order, which is also the order install writes the files.
         */
        private LinkedList<Input> filesCache = new LinkedList<>();
        private LinkedList<Input> queue = new LinkedList<>();
        /**
         * True while write runs inside run(); putNewBytes skips the unpark then.
         */
        private boolean running = false;
        private boolean closed = false;
        private boolean multiThreading;
        /**
         * Sum of the write durations, counted in multithreaded mode only.
         */
        private long time;

        public Generator(boolean multiThreading) throws IOException {

            this.multiThreading = multiThreading;
            setPriority(Thread.MAX_PRIORITY);
        }

        public void close() {

            // If the queue is empty and nothing is being written, the thread may be parked, and
            // interrupt makes LockSupport.park return so it can see closed. Otherwise it sees
            // closed after draining the queue.
            closed = true; // checked by run() once the queue is empty
            if (queue.isEmpty() && !running) {
                interrupt();
            }
        }

        private void closeJar() {

            try {
                // Closing writes the zip central directory into outBytes. Only then is the
                // snapshot complete, and it is stored as "<jarName>.jar".
                jarStream.close();
                filesCache.add(new Input(jarName + ".jar", outBytes.toByteArray()));
                outBytes.reset();
            } catch (IOException ex) {
                handleError(ex);
            }
        }

        @Override
        public void run() {

            try {

                // interrupted() also clears the flag. The loop ends by this test or by the return
                // below.
                while (!interrupted()) {

                    // no inputs available, wait until next LockSupport.unpark(...);
                    while (queue.isEmpty()) {
                        // The queue is checked first, so every queued entry is packed before the
                        // thread stops.
                        if (closed) {
                            return;
                        }
                        // park can return without a reason, so the enclosing loop checks the queue
                        // again.
                        LockSupport.park();
                    }

                    running = true;
                    Input input;

                    synchronized (queue) {
                        input = queue.remove();
                    }

                    write(input.bytes, 0, input.bytes.length);
                    running = false;
                }

            } finally {

                // A jar still open when the thread stops is completed here; without this the last
                // jar would never reach filesCache.
                if (jarStream != null) {
                    closeJar();
                }

                // print how long it took to process all informations
                if (multiThreading) {
                    System.out.printf("compressed in \t%5dms\n", time);
                    System.out.printf("total in \t%5dms\n", (System.currentTimeMillis() - STARTTIME));
                }
            }
        }

        // write a single 7zip entry
        public void write(byte[] bytes, int offset, int length) {

            // This local shadows the field; only the difference is added to the field.
            long time = System.currentTimeMillis();

            SimpleFile simpleFile = new SimpleFile();
            // The byte range is wrapped in a SimpleFile, and its entries are then sorted into jars
            // or plain files.
            simpleFile.addSimpleFile(bytes, offset, length);
            writeSimpleFile(simpleFile);

            if (multiThreading) {
                this.time += System.currentTimeMillis() - time;
            }
        }

        private void writeSimpleFile(SimpleFile simpleFile) {

            try {

                for (SimpleFile.Entry entry : simpleFile.getFiles()) {

                    // The first "!" splits the name: "app!com/x/A.class" becomes entry
                    // "com/x/A.class" of jar "app.jar". Only consecutive entries share a jar; if
                    // the same jar name comes back after a different one, a second jar with that
                    // name is produced, and at install time it overwrites the first.
                    if (entry.getFilename().contains("!")) {

                        // the file has to be put into a jar-File
                        int split = entry.getFilename().indexOf("!");
                        String jarName = entry.getFilename().substring(0, split);

                        // a new jar file has been started...
                        if (!jarName.equals(this.jarName)) {
                            
                            // if there is still an open jar-file, "complete" it (write to filesCache)
                            if (jarStream != null) {
                                closeJar();
                            }
                            jarStream = new ZipOutputStream(outBytes);
                            this.jarName = jarName;
                        }
                        String entryName = entry.getFilename().substring(split + 1);

                        jarStream.putNextEntry(new JarEntry(entryName));
                        entry.writeFilebytesTo(jarStream);
                        jarStream.closeEntry();

                    } else {
                        
                        // the file has to be put into the directory directly
                        if (jarStream != null) {
                            closeJar();
                            // Clearing the name makes the next "!" entry start a new jar even when
                            // its name matches the old one.
                            jarStream = null;
                            this.jarName = null;
                        }
                        filesCache.add(new Input(entry.getFilename(), entry.getFilebytes()));
                    }
                }

            } catch (Exception ex) {
                handleError(ex);
            }
        }

        /**
         * Pairs a name with its bytes; it serves both as a queue item and as a finished file in
         * filesCache.
         */
        private static class Input {

            private String filename;
            private byte[] bytes;

            private Input(String filename, byte[] bytes) {

                this.filename = filename;
                this.bytes = bytes;
            }
        }
    }

    private static class MessageFrame extends JFrame {

        private JFileChooser chooser;
        private String path;
        private JButton extHere;
        private JButton extTo;
        /**
         * While true, the frame losing focus to another program ends the process; any button press
         * clears it.
         */
        private boolean focusCancel;

        private MessageFrame() {

            super("JarSFX");
            setUndecorated(true);
            setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            // Undecorated 115 by 95 pixel window, placed at the mouse position.
            setSize(115, 95);

            Util.centerWindowOnMouse(this);

            JPanel contentPane = (JPanel) getContentPane();
            contentPane.setLayout(new GridLayout(0, 1));
            contentPane.setBorder(new TitledBorder("JarSFX"));

            // "Extract here" installs into this directory, the working directory, unless the
            // chooser replaces it.
            path = new File("").getAbsolutePath();

            extHere = new JButton("Extract here");
            extHere.setFocusable(true);
            extHere.setFocusPainted(false);
            extHere.setBorderPainted(false);
            extHere.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    focusCancel = false;
                    performInstall();
                }
            });

            extTo = new JButton("Extract to ...");
            extTo.setFocusable(true);
            extTo.setFocusPainted(false);
            extTo.setBorderPainted(false);
            extTo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {

                    // performInstall relabels this button "Cancel", and pressing it then ends the
                    // process while the install is still running.
                    if (extTo.getText().equals("Cancel")) {
                        System.exit(0);
                    }

                    focusCancel = false;
                    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                    chooser = getChooser();
                    chooser.setCurrentDirectory(new File(path));

                    // Hidden while the chooser is open; focusCancel is already false, so losing
                    // focus here does not exit.
                    setVisible(false);

                    if (chooser.showDialog(null, "Extract") == JFileChooser.APPROVE_OPTION) {

                        path = chooser.getSelectedFile().getAbsolutePath();
                        performInstall();

                    } else {
                        // Closing the chooser without approval ends the program.
                        System.exit(0);
                    }
                }
            });

            contentPane.add(extHere);
            contentPane.add(extTo);

            WindowDragger dragger = new WindowDragger(this, new int[]{MouseEvent.BUTTON1});
            dragger.start();
            setVisible(true);

            extHere.requestFocusInWindow();
            // Set only after the frame is shown, so focus changes while it opens do not end the
            // program.
            focusCancel = true;

            addWindowFocusListener(new WindowAdapter() {
                @Override
                public void windowLostFocus(WindowEvent e) {
                    // The opposite window is null only when another program takes the focus; a
                    // dialog of this program, such as the error dialog, leaves the frame open.
                    if (focusCancel && e.getOppositeWindow() == null) {
                        System.exit(0);
                    }
                }
            });
        }

        private void performInstall() {

            // Runs on the event thread; the buttons change before the worker thread starts.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            extHere.setEnabled(false);
            extHere.setText("Please wait");
            extTo.setText("Cancel");
            extTo.requestFocusInWindow();

            // the graphics Thread has to be free.. so yet another Thread
            new Thread() {

                @Override
                public void run() {
                    Setup.install(path);
                    // install exits with status 1 on failure through handleError, so this exit
                    // with 0 only follows a completed install.
                    System.exit(0);
                }
            }.start();
        }

        private JFileChooser getChooser() {

            // Filters and selection mode allow only directories, and the default "All files"
            // filter is removed.
            JFileChooser chooser = new JFileChooser(".");

            chooser.setMultiSelectionEnabled(false);
            chooser.setDialogTitle("Select target directory:");

            FileFilter filter = new FileFilter() {

                public boolean accept(File f) {
                    return f.isDirectory();
                }

                public String getDescription() {
                    return "Directory";
                }
            };

            chooser.setFileFilter(filter);
            chooser.setAcceptAllFileFilterUsed(false);
            chooser.setDialogType(JFileChooser.CUSTOM_DIALOG);
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setSelectedFile(new File(path));
            return chooser;
        }
    }
}
