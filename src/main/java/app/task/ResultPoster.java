package app.task;

/**
 * Executes the result on the gui thread.
 *
 */
class ResultPoster implements Runnable {

	final BackgroundTask.Worker worker;

	ResultPoster(BackgroundTask.Worker worker) {
		this.worker = worker;
	}

	/**
	 * Posted to the task's Handler, so finish2 runs on that Handler's thread.
	 */
	@Override
	public void run() {
		worker.task.finish2(worker.result, worker.error, worker.param);
	}

}
