/*
 * Sleeps for the delay on an AsyncTask background thread, then hands the first execute argument to
 * the listener on the main thread. setListener must be called before the task finishes.
 */
package unnamed;

import android.os.AsyncTask;

public class DelayedTask extends AsyncTask<Integer, Void, Integer> {
	private OnResultListener mListener;	
	private int mDelayMillis;
	

	public DelayedTask(int delayMillis){
		super();
		this.mDelayMillis = delayMillis;
	}

		@Override
		protected Integer doInBackground(Integer... params) {
			try{
				Thread.sleep(mDelayMillis);
			}catch(InterruptedException e){
				Thread.interrupted();
			}
			// Needs at least one execute argument; with none, this index throws.
			return params[0];
		}

		@Override
		protected void onPostExecute(Integer result) {
			notifyResult(result);
		}
		
		protected void notifyResult(Integer result){
			mListener.onResult(result);
		}
		
		public void setListener(OnResultListener listener) {
			this.mListener = listener;
		}
		
		public interface OnResultListener {
		     void onResult(Integer result);
		}
}
