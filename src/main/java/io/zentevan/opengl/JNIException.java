/*
 * Checked exception for native errors that keeps the numeric code and the raw message separately.
 * Its visible message is the text with the code in parentheses, such as "bad (3)".
 */
package io.zentevan.opengl;

public class JNIException extends Exception {

	private static final long serialVersionUID = 1L;
	public int code;
	public String error_msg;
	
	public JNIException(int code, String msg) {
		super(msg + " ("+ code + ")");
		this.code = code;
		this.error_msg = msg;
	}
	
	/**
	 * Adds a frame for the reporting native function in front of this exception's stack trace.
	 */
	public void __jni_setLocation(String func_name, String file, int line) {
		JNIExceptions.add_stack_trace_element(this, func_name, file, line);
	}

}
