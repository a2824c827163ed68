/*
 * Adds a native source location to the top of any throwable's stack trace, so the trace shows
 * where native code raised it.
 */
package io.zentevan.opengl;

public class JNIExceptions {
	
	public static void add_stack_trace_element(Throwable t, String func_name, String file, int line) {
		StackTraceElement[] current_stack = t.getStackTrace();
		// Existing frames shift up by one, leaving index 0, the innermost position, for the native
		// frame.
		StackTraceElement[] new_stack = new StackTraceElement[current_stack.length + 1];
		System.arraycopy(current_stack, 0, new_stack, 1, current_stack.length);
		// Backslashes become slashes so both path styles reduce to the file name.
		// "src\\gl\\draw.c" yields "draw.c", and a name with no separator is kept whole.
		String normalized_file = file.replace("\\", "/");
		String file_name = normalized_file;
		if(normalized_file.lastIndexOf("/") > -1)
			 file_name = normalized_file.substring(normalized_file.lastIndexOf('/') + 1);
		new_stack[0] = new StackTraceElement("<native>", func_name, file_name, line);
		t.setStackTrace(new_stack);		
	}


}
