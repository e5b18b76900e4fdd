package SevenZip;

import SevenZip.Archive.IInArchive;
import SevenZip.Archive.SevenZip.Handler;

import javax.swing.JOptionPane;

public class J7zip {

	public static void extract(IInStream data) throws Exception{
		IInArchive in = new Handler();
		ArchiveExtractCallback aec = new ArchiveExtractCallback(in);
		int res;
		try {
			res = in.Open(data); 
			// Extraction runs only after Open returned 0; otherwise that code triggers the abort.
			if (res == 0)
				res = in.Extract(null, -1, 0, aec);
		}
		finally {
			// Closed before the error check so the archive is released on failure too, and also
			// when Open or Extract throws.
			in.close();
		}
		// Any open/extract failure aborts the whole installation
		if (res != 0 || aec.NumErrors != 0){
			System.out.println("[top] " + aec.NumErrors + " errors");
			JOptionPane.showMessageDialog(null, "Error -> Installation aborted.\nPlease try again. If this still appears,\ncontact support@installer.example");
			System.exit(1);
		}
	}

}
