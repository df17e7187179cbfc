/*
 * Pairs the job built for a finished schedule run with the exception that ended it, if there was
 * one.
 */
package tk.beldavio.ical.services;

import tk.beldavio.ical.model.Job;

public class JobResult {
    public Job job;
    public Exception exception;

    public JobResult(Job job, Exception exception) {
        this.job = job;
        this.exception = exception;
    }
}
