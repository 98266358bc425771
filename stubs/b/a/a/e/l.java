/*
 * Stand-in: zip4j 1.3's ZipParameters under the obfuscated name the app calls. Hands on to the
 * served net.lingala.zip4j.model.ZipParameters.
 */
package b.a.a.e;

import net.lingala.zip4j.model.ZipParameters;

public class l {

	final ZipParameters parameters = new ZipParameters();

	/** getter for b.a.a.a.c */
	public ZipParameters parameters() {
		return parameters;
	}

	/** setCompressionMethod */
	public void a(int method) {
		parameters.setCompressionMethod(method);
	}

	/** setCompressionLevel */
	public void c(int level) {
		parameters.setCompressionLevel(level);
	}

	/** setEncryptFiles */
	public void a(boolean encrypt) {
		parameters.setEncryptFiles(encrypt);
	}

	/** setEncryptionMethod */
	public void b(int method) {
		parameters.setEncryptionMethod(method);
	}

	/** setPassword */
	public void a(String password) {
		parameters.setPassword(password);
	}

}
