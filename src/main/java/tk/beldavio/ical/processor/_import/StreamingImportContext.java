/*
 * Hands parsed events one at a time from a loader thread to a consumer that iterates over them.
 * loadEvents starts a StreamLoaderThread on this context. The parsing side publishes each VEvent
 * through onElementParsed and blocks until next takes it, while hasNext and next block until an
 * event, an error or the finished flag appears. The shared fields are guarded by this object's
 * monitor, and each state change is followed by notifyAll so both sides recheck their wait loops.
 */
package tk.beldavio.ical.processor._import;

import android.content.ContentValues;
import android.content.Context;

import java.util.Iterator;

import net.fortuna.ical4j.data.ElementParsedListener;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.ical.exceptions.NestedRuntimeException;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.processor.CountingProcessListener;

public class StreamingImportContext extends EventImporter implements ElementParsedListener, Iterator<VEvent>
{

	static final org.slf4j.Logger		log			= org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.processor._import.StreamingImportContext");
	private CountingProcessListener listener;
	boolean						finished	= false;
	Exception					error;
	private VEvent				currentEvent;
	CredentialInputAdapter		adapter;
	private boolean				rethrowErrors;
	Context						context;
	ImportConfiguration			configuration;

	public StreamingImportContext(Context context, CredentialInputAdapter adapter, CountingProcessListener listener,
			ImportConfiguration importConfiguration)
	{
		super(null);
		this.adapter = adapter;
		this.listener = listener;
		this.context = context;
		this.configuration = importConfiguration;

		this.rethrowErrors = importConfiguration.getUseErrorRecovery();
	}

	final synchronized void wake()
	{
		notifyAll();
	}

	@Override
	public Iterable<VEvent> getEvents()
	{
		return new EventIterable(this);
	}

	@Override
	public void loadEvents()
	{
		StreamLoaderThread loaderThread = new StreamLoaderThread(this);
		loaderThread.start();
	}

	/**
	 * With error recovery enabled, the exception is reported to the listener and swallowed;
	 * otherwise it is rethrown unchanged.
	 */
	@Override
	public <E extends Exception> void handleException(E e) throws E
	{
		if (!rethrowErrors)
		{
			throw e;
		}
		listener.reportError(context, e);
	}

	/**
	 * Returns false only once finished is set with no pending event; an error stored by onFinished
	 * is rethrown wrapped, even while an event is still pending.
	 */
	@Override
	public synchronized boolean hasNext()
	{
		try
		{
			while (currentEvent == null && error == null && !finished)
			{
				wait();
			}
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw new NestedRuntimeException(e);
		}

		if (error != null)
		{
			throw new NestedRuntimeException(error);
		}
		return currentEvent != null;
	}

	@Override
	public synchronized boolean onElementParsed(Calendar calendar, VEvent vEvent)
	{
		if (listener != null)
		{
			listener.getSuccess().overallCount++;
		}
		currentEvent = vEvent;

		notifyAll();

		// Blocks until next clears the slot or clear or onFinished sets finished, so at most one
		// event is in flight at a time.
		try
		{
			while (currentEvent != null && !finished)
			{
				wait();
			}
		}
		catch (Exception e)
		{}
		return false;
	}

	@Override
	public synchronized void onFinished(Exception exception)
	{
		finished = true;
		this.error = exception;
		notifyAll();
	}

	@Override
	public boolean shouldCancel()
	{
		return finished || (listener != null && listener.shouldCancel());
	}

	/**
	 * The finally block clears the slot and wakes the producer even when an error is thrown; after
	 * finishing with no event pending this returns null.
	 */
	@Override
	public synchronized VEvent next()
	{
		try
		{
			try
			{
				while (currentEvent == null && error == null && !finished)
				{
					wait();
				}
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				throw new NestedRuntimeException(e);
			}

			if (error != null)
			{
				throw new NestedRuntimeException(error);
			}
			return currentEvent;
		}
		finally
		{
			// Releases the parser thread waiting in onElementParsed
			currentEvent = null;
			notifyAll();
		}
	}

	@Override
	public void remove()
	{
	}

	@Override
	public void registerEvent(long eventId, ContentValues values, VEvent event)
	{
		super.registerEvent(eventId, values, event);
	}

	@Override
	public synchronized void clear()
	{
		// This should stop the loader thread immediately…
		finished = true;
		notifyAll();
	}

	@Override
	public int eventCount()
	{
		return 0;
	}
}
