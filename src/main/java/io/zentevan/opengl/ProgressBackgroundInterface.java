/*
 * Callback contract for a background job, covering progress, upload, start, completion, error and
 * cancellation. It also holds progress constants on a 0 to 100 scale and a Status enum naming the
 * job's states.
 */
package io.zentevan.opengl;

public interface ProgressBackgroundInterface {
	/**
	 * Interface fields are implicitly public static final, so these are shared constants, not
	 * per-implementation state.
	 */
	public int PROGRESS_MIN_VALUE = 0;
	public int PROGRESS_UPLOAD_VALUE = 30;
	public int PROGRESS_MAX_VALUE = 100;
	
	public void onDone(String output, String dae);
	
	public void onProgress(boolean is_waiting, int next_increment);
	
	public void onError(int error_code, String error_msg);
	
	public void onCancel();
	
	public void onUploaded(String str, int dae_id);
	
	public void onStartProcess();
	
	public void onCreateProcess(boolean is_started_after);
		
	public enum Status {
		NULL,
		INITIALIZED,
		UPLOADING,
		PROCESSING,
		READY,
		FINISH,
		ERROR,
		CANCEL
	}
}
