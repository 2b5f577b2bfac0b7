package com.belsaria.common;

import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Keeps track of async tasks by name while they are running
 */
public class AsyncTaskManager {

	private static AsyncTaskManager _instance = null;
	private HashMap<String, Task> tasks = new HashMap<String, Task>();

	private AsyncTaskManager() {

	}

	public static AsyncTaskManager getInstance() {
		if (_instance == null) {
			_instance = new AsyncTaskManager();
		}
		return _instance;
	}

	/**
	 * Removes all registered tasks
	 */
	public void clear() {
		tasks.clear();
	}

	/**
	 * Logs the task for reference
	 * 
	 * @param name
	 * @param task
	 */
	public void registerTask(String name, Task task) {
		tasks.put(name, task);
	}

	/**
	 * Removes the reference to the task upon task completion or failure
	 * 
	 * @param name
	 */
	public void unregisterTask(String name) {
		if (tasks.get(name) != null) {
			tasks.remove(name);
		}
	}

	/**
	 * Listener for task progress update
	 */
	public interface AsyncTaskProgressListener {
		/**
		 * Called by the task to notify of task progress change
		 * 
		 * @param progress
		 */
		void onTaskUpdate(Integer progress);
	}

	/**
	 * Defines lifecycle methods should a task be defined for extension
	 */
	public interface Taskable {
		/**
		 * Name under which the task is registered
		 * 
		 * @return
		 */
		public String getName();

		/**
		 * Call this for the main task logic
		 * 
		 * @param task
		 * @return
		 * @throws UTException
		 */
		public Util.Result runTask(Task task) throws UTException;

		/**
		 * Called when the task is about to start
		 * 
		 * @throws UTException
		 */
		public void onTaskStart() throws UTException;

		/**
		 * Called when the task is completed successfully
		 * 
		 * @param result
		 * @throws UTException
		 */
		public void onTaskDone(Util.Result result) throws UTException;

		/**
		 * Called when the task errors
		 * 
		 * @param e
		 */
		public void onTaskError(UTException e);

		/**
		 * Called when the task is cancelled
		 */
		public void onTaskCancelled();
	}

	/**
	 * An async task that emits progress updates to registered listeners
	 */
	public static class Task extends AsyncTask<Void, Integer, Util.Result> implements Runnable {

		UTException error = null;
		AsyncTaskProgressListener progressListener = null;
		Taskable taskable;
		int lastProgress = -1;

		/**
		 * Creates the task but does not start it
		 * 
		 * @param tk
		 */
		public Task(Taskable tk) {

			taskable = tk;
			AsyncTaskManager.getInstance().registerTask(taskable.getName(), this);
		}

		/**
		 * Creates the task and registers the listener but does not start the task
		 * 
		 * @param tk
		 * @param listener
		 */
		public Task(Taskable tk, AsyncTaskProgressListener listener) {

			taskable = tk;
			this.setListener(listener);
			AsyncTaskManager.getInstance().registerTask(taskable.getName(), this);
		}

		/**
		 * Returns the assigned taskable
		 * 
		 * @return
		 */
		public Taskable getTaskable() {
			return taskable;
		}

		public void setListener(AsyncTaskProgressListener listener) {
			progressListener = listener;
		}

		public void removeListener() {
			this.progressListener = null;
		}

		/**
		 * Starts the assigned task
		 */
		@Override
		protected Util.Result doInBackground(Void... arg0) {

			try {

				if (!this.isCancelled()) {
					return taskable.runTask(this);
				}
			} catch (UTException e) {

				error = e;
			}
			return null;
		}

		/**
		 * Called when the task has been cancelled
		 */
		@Override
		protected void onCancelled() {

			taskable.onTaskCancelled();
			Util.L.d("Async Task Cancelled.");
			AsyncTaskManager.getInstance().unregisterTask(taskable.getName());
		}

		/**
		 * Called when the task has been completed
		 */
		@Override
		protected void onPostExecute(Util.Result result) {

			try {

				if (error != null) {
					throw error;
				} else {

					if (!isCancelled()) {
						taskable.onTaskDone(result);
					}
				}
			} catch (UTException e) {

				taskable.onTaskError(e);

			} finally {

				error = null;
				AsyncTaskManager.getInstance().unregisterTask(taskable.getName());
			}
		}

		/**
		 * Called before the doInBackground is executed
		 */
		@Override
		protected void onPreExecute() {
			try {

				if (!isCancelled()) {
					taskable.onTaskStart();
				}
			} catch (UTException e) {
				taskable.onTaskError(e);
				AsyncTaskManager.getInstance().unregisterTask(taskable.getName());
				// A task whose start failed does not run.
				cancel(false);
			}
		}

		/**
		 * Called when the task updates progress
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {

			if (progressListener != null) {

				int val = values[0];
				if (val - lastProgress > 0 && val != lastProgress) {
					progressListener.onTaskUpdate(val);
					lastProgress = val;
				}
			}
		}

		/**
		 * Updates the task status causing it to trigger onProgressUpdate
		 * 
		 * @param value
		 */
		public void setProgress(Integer value) {

			publishProgress(value);
		}

		/**
		 * Runs the task. Main entry point for starting the task.
		 */
		@Override
		public void run() {

			if (!isCancelled()) {
				execute();
			}
		}

	}

}
