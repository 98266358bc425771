/*
 * Stand-in: zip4j 1.3's ZipFile under the obfuscated name the app calls. Hands on to the served
 * net.lingala.zip4j.core.ZipFile.
 */
package b.a.a.a;

import java.io.File;
import java.util.ArrayList;

import b.a.a.c.a_2;
import b.a.a.e.l;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class c {

	private final ZipFile zipFile;

	public c(String path) throws a_2 {
		try {
			zipFile = new ZipFile(path);
		} catch (ZipException e) {
			throw new a_2(e);
		}
	}

	/** addFiles */
	public void a(ArrayList<File> files, l parameters) throws a_2 {
		try {
			zipFile.addFiles(files, parameters.parameters());
		} catch (ZipException e) {
			throw new a_2(e);
		}
	}

}
