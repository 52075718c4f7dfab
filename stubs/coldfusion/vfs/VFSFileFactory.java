// Stand-in for the host application server's VFSFileFactory: virtual file names map directly
// onto java.io files.
package coldfusion.vfs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class VFSFileFactory {
	private VFSFileFactory() {
	}

	public static File getFileObject(String path) {
		return new File(path);
	}

	public static File getFileObject(File parent, String child) {
		return new File(parent, child);
	}

	public static OutputStream getOutputStream(File file) throws IOException {
		return new FileOutputStream(file);
	}
}
