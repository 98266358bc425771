/*
 * Stand-in: zip4j 1.3's ZipException under the obfuscated name the app catches. Wraps the served
 * net.lingala.zip4j exception.
 */
package b.a.a.c;

public class a_2 extends Exception {

	private static final long serialVersionUID = 1L;

	public a_2(Throwable cause) {
		super(cause.getMessage(), cause);
	}

}
