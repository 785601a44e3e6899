// Stand-in for Hiledou's servers: a refused request.
package stubserver;

/** A refused request: answered as the envelope {"error_code":code,"msg":msg}. */
final class Fail extends RuntimeException {

	private static final long serialVersionUID = 1L;

	final long code;

	Fail(long code, String msg) {
		super(msg);
		this.code = code;
	}
}
