package compression.util;

import java.awt.Dimension;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.swing.UIManager;

public class Util {
	
	/**
	 * Reads to end of stream and closes it, also when a read fails. initialSize of 0 or less uses
	 * the default capacity.
	 */
	public static byte[] getBytes(InputStream in, int initialSize) throws IOException {
		BufferedInputStream inBuffer = new BufferedInputStream(in);
		try {
			ByteArrayOutputStream cache;
			if (initialSize>0)
				cache = new DirectAccessByteArrayOutputStream(initialSize);
			else
				cache = new DirectAccessByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int c = inBuffer.read(buf);
			while (c!=-1) {
				cache.write(buf, 0, c);
				c = inBuffer.read(buf);
			}
			return cache.toByteArray();
		}
		finally {
			inBuffer.close();
		}
	}
	
	public static void getAllFiles(File file, ArrayList<File> files) {
		if (!file.isDirectory())
			files.add(file);
		else {
			File[] entries = file.listFiles();
			if (entries != null)
				for (File entry : entries)
					getAllFiles(entry, files);
		}
	}
	
	/**
	 * returns the given integer with leading zeroes e.g. (5, 3) returns 005 and (3, 3) returns 003
	 */
	public static String getDigits(int no, int digits) {
		// Pads to digits places, e.g. (42, 4): count = 3 - 1 = 2, giving "0042". No with more
		// digits than asked is not cut, and 0 takes the no > 0 skip, so (0, 3) gives "000".
		int count = digits-1;
		if (no>0)
			count -= (int)Math.log10(no);
		StringBuffer buffer = new StringBuffer(digits);
		for (int i = 0; i < count; i++)
			buffer.append("0");
		buffer.append(no);
		return buffer.toString();
	}
	
	/**
	 * Sets the LookAndFeel with WindowsLookAndFeel
	 */
	public static boolean setWindowsLookAndFeel() {
		// Returns false when this look and feel is not installed or cannot be set.
		String theme = "com.sun.java.swing.plaf.windows.WindowsLookAndFeel";
		try {
			UIManager.LookAndFeelInfo[] looks = UIManager.getInstalledLookAndFeels();
			for (int i = 0; i < looks.length; i++)
				if (looks[i].getClassName().equals(theme)) {
					UIManager.setLookAndFeel(theme);
					return true;
				}
			return false;
		}
		catch (Exception exc) {
			return false;
		}
	}
	
	/**
	 * Position the window on the current mouse-position
	 */
	public static void centerWindowOnMouse(Window window) {
		Point p = MouseInfo.getPointerInfo().getLocation();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension windowSize = window.getSize();
		// Set the dimensions to an appropriate size
		if (windowSize.height > screenSize.height)
			windowSize.height = screenSize.height;
		if (windowSize.width > screenSize.width)
			windowSize.width = screenSize.width;
		// set the coords - this method enforces the window starts on screen
		int x = Math.max(Math.min(p.x-(windowSize.width/2), screenSize.width-windowSize.width), 0);
		int y = Math.max(Math.min(p.y-(windowSize.height/2), screenSize.height-windowSize.height), 0);
		window.setLocation(x, y);
	}
	
}
