/*
 * Exports the rows of one Android calendar as an iCalendar document, optionally writes it through
 * a connection handle, and verifies the written copy. The main export method takes rows from a
 * CursorSource, which defaults to PendingRowsQuery, and converts each row to a VEvent with its
 * alarms and attendees, reporting every result to the shared CountingProcessListener. When
 * configured, it then writes generated UIDs back to the provider, finalizes the calendar, runs the
 * onCalendarCreated hook and writes the output. It then compares a digest of the bytes written
 * with a digest read back and purges old backups. Each export is bracketed by open() and close(),
 * and an optional lock is released in the same finally block.
 */
package tk.beldavio.ical.processor;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Version;

import tk.beldavio.android.utils.IoUtils;
import tk.beldavio.ical.exceptions.CalendarNotFoundException;
import tk.beldavio.ical.exceptions.NoEventsToExportException;
import tk.beldavio.ical.exceptions.NoFsWritePermission;
import tk.beldavio.ical.exceptions.ProcessingCancelledException;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.connectionhandles.ConnectionHandle;
import tk.beldavio.ical.model.EventIndex;
import tk.beldavio.ical.model.ExportFinalizer;
import tk.beldavio.ical.model.converter.AlarmConverter;
import tk.beldavio.ical.model.converter.AttendeeConverter;
import tk.beldavio.ical.model.converter.EventConverter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.AttendeeColumns;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.model.models.Reminder;
import tk.beldavio.ical.model.models.prettyprint.EventPrinterTable;
import tk.beldavio.ical.processor._export.ExportConfiguration;
import tk.beldavio.ical.processor._import.EventImporter2;
import tk.beldavio.ical.processor.digest.HashingInputStream;
import tk.beldavio.ical.processor.digest.HashingOutputStream;
import tk.beldavio.ical.processor.general.EventQuery;
import tk.beldavio.ical.tools.BackupRetentionPolicy;
import tk.beldavio.ical.tools.CursorTool;
import tk.beldavio.ical.tools.EventTools;
import tk.beldavio.ical.tools.lifecycle.ICalWriter;
import tk.beldavio.ical.tools.interprocessexclusion.LockAcquirer;
import tk.beldavio.ical.tools.interprocessexclusion.LockHolder;
import tk.beldavio.ical.tools.provider.BaseProvider;
import tk.beldavio.ical.tools.query.QueryBuilder;
import tk.beldavio.icalimportexport.R;

/**
 * Holds the calendar, provider and listener that every export call uses; an instance can run
 * several exports and keeps its time zone registry between them.
 */
@SuppressWarnings("CanBeFinal")
public class ExportProcessor extends ProcessLifecycle {
	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.processor.ExportProcessor");

	/**
	 * Provider used for reminder, attendee and UID lookups and for writing UIDs back to event
	 * rows.
	 */
	BaseProvider resolver;

	AndroidCalendar calendar;
	/**
	 * Receives per-event, alarm and attendee results, decides cancellation and holds the success
	 * record; it is cleared and reset when an export fails.
	 */
	CountingProcessListener listener;

	/**
	 * Created on the first export and reused by later exports of this instance.
	 */
	private TimeZoneRegistry timeZoneRegistry;

	public ExportProcessor(Context context, BaseProvider resolver, AndroidCalendar calendar,
	                       CountingProcessListener listener) {
		// Convenience constructor that passes true for both resolveIntentServices and
		// withAnalytics.
		this(context, true, resolver, calendar, listener, true);
	}


	public ExportProcessor(Context context, boolean resolveIntentServices, BaseProvider resolver, AndroidCalendar
			calendar,
	                       CountingProcessListener listener,
	                       boolean withAnalytics) {
		super(context, withAnalytics, resolveIntentServices);

		this.calendar = calendar;
		this.listener = listener;
		this.resolver = resolver;
	}

	/**
	 * The flag named forceProce is passed on as forceUid, and a new ExportConfiguration(0) is
	 * used.
	 */
	public Calendar export(CursorSource cursorSource, CredentialInputAdapter credentialInputAdapter,
	                       boolean forceProce, boolean skipLock) {
		return export(cursorSource, credentialInputAdapter, forceProce, skipLock, new ExportConfiguration(0));
	}


	/**
	 * Returns the built Calendar; any failure, checked or not, is logged, clears the listener and
	 * is rethrown unchanged through sneakyThrow.
	 */
	@SuppressWarnings("ConstantConditions")
	public Calendar export(CursorSource cursorSource,
	                       CredentialInputAdapter credentialInputAdapter,
	                       boolean forceUid,
	                       boolean skipLock,
	                       ExportConfiguration exportConfiguration) {
		LockHolder lockHolder = null;
		Cursor pending = null;

		try {
			// The check sits inside the try, so a missing calendar still goes through failure
			// logging and the listener reset.
			if (calendar == null) {
				throw new CalendarNotFoundException();
			}


			// A null source falls back to PendingRowsQuery.
			if (cursorSource == null) {
				cursorSource = new PendingRowsQuery(this);
			}

			// Start, finish and failure logging run only while isEnabled() is true.
			if (isEnabled()) {
				ProcessLogger.logStart(ProcessLogger.PROCESSTYPE.EXPORT, credentialInputAdapter, calendar);
				LOG.info(exportConfiguration.toString());
			}

			// Paired with close() in the finally block, which runs on every exit path.
			open();
			listener.onStarted();

			EventIndex eventIndex = new EventIndex();
			// True only when the account type equals this exact string; it is handed to
			// EventConverter.
			boolean free = "tk.beldavio.icalimportexport.free".equals(calendar.getAccountType());

			if (timeZoneRegistry == null) {
				timeZoneRegistry = TimeZoneRegistryFactory.getInstance().createRegistry();
			}

			EventConverter eventConverter = new
					EventConverter(timeZoneRegistry, eventIndex, forceUid, free);
			AlarmConverter alarmConverter = new AlarmConverter();
			AttendeeConverter attendeeConverter = new AttendeeConverter();

			// The lock is taken before the rows are queried; with skipLock, lockHolder stays null
			// and the finally block releases nothing.
			if (!skipLock)
				lockHolder = LockAcquirer.acquire("EXPORT", getContext(), calendar, listener);

			pending = cursorSource.query();
			// The listener learns the total row count before any row is processed.
			listener.addCount(pending.getCount());
			Calendar c = new Calendar();
			c.getProperties().add(new ProdId("iCal Import/Export CalDAV 3.2"));
			c.getProperties().add(Version.VERSION_2_0);

			// The list exists only when UID write-back is configured; a null list turns off
			// collection in the loop.
			List<EventEntry> eventEntryList = exportConfiguration.getWriteBackUid() ?
					new ArrayList<EventEntry>() : null;

			// With zero rows nothing is converted or written, and the else branch below decides
			// whether that is an error.
			if (0 < pending.getCount()) {
				while (pending.moveToNext()) {
					long id = EventTools.getIdFromCursor(pending);
					try {
						CursorTool cursorTool = new CursorTool(pending);
						String uid = findUid(resolver, cursorTool);

						VEvent vEvent = eventConverter.toVEvent(cursorTool, uid);

						// Only rows without a stored UID are collected; later, the UID carried by
						// their VEvent is written back to those rows.
						if (eventEntryList != null && uid == null) {
							eventEntryList.add(new EventEntry(id, vEvent));
						}

						listener.onEvent(ProcessListener.OPERATION.SAVE, ProcessListener.STATE.SUCCESS, id, vEvent,
								null, 1, null);
						// Alarms and attendees are added after the event is reported as saved;
						// their own failures are reported separately and never mark the event
						// failed.
						addAlarms(alarmConverter, vEvent, id);
						addAttendees(attendeeConverter, vEvent, id);
					} catch (Exception ex) {
						LOG.error("Saving vevent failed.", ex);
						try {
							CursorTool cursorTool = new CursorTool(pending);
							listener.onEvent(ProcessListener.OPERATION.SAVE, ProcessListener.STATE.FAILED, id, null,
									cursorTool.toContentValues(),
									1, ex);
						} catch (Exception e) {
							// Just assume something on cursor went wrong \o/
							listener.onEvent(ProcessListener.OPERATION.SAVE, ProcessListener.STATE.FAILED, id, null,
									null, 1, ex);
						}
					}

					// Checked after every row, including failed ones; the exception reaches the
					// outer catch, so nothing gets written.
					if (listener.shouldCancel()) {
						LOG.info("Listener decided to cancel: " + listener.getClass());
						throw new ProcessingCancelledException();
					}
				}

				// UIDs are written back only after every row has been converted.
				if (eventEntryList != null && !eventEntryList.isEmpty()) {
					updateUids(eventEntryList);
				}

				listener.onFinished(null, true, true);
				// Finalized with the index that the event converter filled during the loop.
				ExportFinalizer.finalizeExport(eventIndex, c);

				// The hook sees the calendar before it is written anywhere.
				onCalendarCreated(c);

				// Create COnnectionhandle
				if (credentialInputAdapter != null) {
					ConnectionHandle connectionHandle = null;

					try {
						connectionHandle = credentialInputAdapter.getConnectionHandle(getContext(), calendar);
						OutputStream outputStream = connectionHandle.openOutput(getContext());
						// If the hashing stream cannot be built, the raw stream is written and the
						// verification below is skipped, because outputStream is then not a
						// HashingOutputStream.
						HashingOutputStream hashingOutputStream = null;
						try {
							hashingOutputStream = new HashingOutputStream(outputStream);
							outputStream = hashingOutputStream;
						} catch (Exception ex) {
							LOG.error("Digest stream could not be generated…", ex);
						}

						ICalWriter.write(c, outputStream, new SaveWriteProgressListener(this));

						// Finishes the write command before the file is opened again for reading.
						connectionHandle.completePending();

						// Try to read md5sum from stream
						if (outputStream instanceof HashingOutputStream) {
							String digest = hashingOutputStream.getDigestHex();
							HashingInputStream md5InputStream = null;

							try {
								md5InputStream = new HashingInputStream(connectionHandle.openInputStream2(getContext()));
								String actualMD5 = md5InputStream.digestWithProgress(new SaveVerifyProgressListener(this),
										hashingOutputStream.getBytesWritten());
								// TextUtils.equals also counts two null digests as a match.
								if (TextUtils.equals(digest, actualMD5)) {
									listener.onFinished(getContext().getString(R.string.task_save_veryify_success), true,
											false);
								} else {
									LOG.warn("MD5sums do not match…");
									listener.getSuccess().markVerificationFailed();
									listener.onFinished(getContext().getString(R.string.task_save_veryify_fail), true,
											false);
								}
							} catch (Exception ex) {
								listener.getSuccess().markVerificationFailed();
								listener.onFinished(getContext().getString(R.string.task_save_veryify_fail), true,
										false);
								LOG.error("MD5Sum of input could not be generated…", ex);
							} finally {
								IoUtils.closeQuietly(md5InputStream);
								try {
									// Always tried so that the read command is completed; an error
									// here is only logged.
									connectionHandle.completePending();
								} catch (Exception ex) {
									LOG.error("MD5 stream retrieval pendingCommand could not be completed…", ex);
								}
							}
						}

						// NOw check if we need to roll some files on the input
						BackupRetentionPolicy backupRetentionPolicy = credentialInputAdapter.getFileRollerSettings();
						// Backups are purged only when the adapter supplies a retention policy.
						if (backupRetentionPolicy != null) {
							rollFile(backupRetentionPolicy, connectionHandle);
						}

					} catch (Exception e) {
						// For file adapters, a FileNotFoundException whose message contains
						// "permission denied" in any letter case becomes NoFsWritePermission; any
						// other exception is rethrown as it is.
						if (credentialInputAdapter.getType() == CredentialInputAdapter.TYPE.FILE && e instanceof
								FileNotFoundException) {
							if (e.getMessage() != null && e.getMessage().toLowerCase().contains("permission denied")) {
								throw new NoFsWritePermission(e);
							} else {
								throw e;
							}
						} else {
							throw e;
						}
					} finally {
						// The handle is closed whether the write succeeded or not.
						IoUtils.closeQuietly(connectionHandle);
					}
				}
			} else if (exportConfiguration == null || !exportConfiguration.getIgnoreEmpty()) {
				// An empty export is an error only when ignoring empty exports is not configured
				// and the listener holds no recorded events either.
				if (listener.getEvents() == null || listener.getEvents().isEmpty()) {
					throw new NoEventsToExportException();
				}
			}

			if (isEnabled())
				ProcessLogger
						.logFinish(ProcessLogger.PROCESSTYPE.EXPORT, credentialInputAdapter, calendar.getId(),
								listener.getSuccess
										());

			// With no rows, the returned calendar holds only the ProdId and Version properties.
			return c;
		} catch (Exception e) {
			if (isEnabled()) {
				ProcessLogger.logFailure(ProcessLogger.PROCESSTYPE.EXPORT, credentialInputAdapter, e, listener
								.getSuccess(),
						calendar == null ? -1 : calendar.getId());
			}
			// Clearing the listener and resetting its success record keeps partial counts from a
			// failed run from surviving.
			if (listener != null) {
				listener.clear();

				listener.resetSuccess();
			}

			// sneakyThrow always throws, so this throw statement only satisfies the compiler.
			throw sneakyThrow(e);
		} finally {

			// Release order is lock first, then the row cursor, then close().
			if (lockHolder != null) {
				lockHolder.release();
			}

			IoUtils.closeQuietly(pending);
			close();
		}
	}

	/**
	 * Queries the reminders for one event id, converts each row and attaches it to the event. A
	 * failed row is reported as FAILED without an exception, while a failed query is reported once
	 * with the exception; the cursor is always closed.
	 */
	private void addAlarms(AlarmConverter alarmConverter, VEvent vEvent, long eventId) {

		Cursor cursor = null;
		try {
			QueryBuilder queryBuilder = new QueryBuilder(Reminder.CONTENT_URI);
			queryBuilder.whereClause(Reminder.EVENT_ID, eventId);
			queryBuilder.selectColumns(Reminder.PROJECTION);

			cursor = queryBuilder.queryWith(resolver);

			while (cursor.moveToNext()) {
				try {
					VAlarm vAlarm = alarmConverter.createAlarm(cursor);
					vEvent.getAlarms().add(vAlarm);

					listener.onAlarm(ProcessListener.OPERATION.SAVE, ProcessListener.STATE.SUCCESS, eventId, vAlarm,
							null, 1, null);
				} catch (Exception e) {
					listener.onAlarm(ProcessListener.OPERATION.SAVE, ProcessListener.STATE.FAILED, eventId, null, null,
							1, null);
				}
			}
		} catch (Exception e) {
			LOG.error("Retrieving of valarms failed", e);
			listener.onAlarm(ProcessListener.OPERATION.SAVE, ProcessListener.STATE.FAILED, eventId, null, null, 1, e);
		} finally {
			IoUtils.closeQuietly(cursor);
		}
	}

	/**
	 * Works like addAlarms for attendee rows, but selects no projection and so reads every column.
	 * Each converted attendee is added as a property of the event.
	 */
	private void addAttendees(AttendeeConverter attendeeConverter, VEvent vEvent, long eventId) {

		Cursor cursor = null;
		try {
			QueryBuilder queryBuilder = new QueryBuilder(AttendeeColumns.CONTENT_URI);
			queryBuilder.whereClause(AttendeeColumns.EVENT_ID, eventId);

			cursor = queryBuilder.queryWith(resolver);

			while (cursor.moveToNext()) {
				try {
					Attendee attendee = attendeeConverter.createAttendee(cursor);
					vEvent.getProperties().add(attendee);

					listener.onAttendee(ProcessListener.OPERATION.SAVE, ProcessListener.STATE.SUCCESS, eventId,
							attendee, null, 1, null);
				} catch (Exception e) {
					listener.onAttendee(ProcessListener.OPERATION.SAVE, ProcessListener.STATE.FAILED, eventId, null,
							null, 1, null);
				}
			}
		} catch (Exception e) {
			LOG.error("Retrieving of attendees failed", e);
			listener.onAttendee(ProcessListener.OPERATION.SAVE, ProcessListener.STATE.FAILED, eventId, null, null, 1, e);
		} finally {
			IoUtils.closeQuietly(cursor);
		}
	}

	/**
	 * Reports a progress message through onFinished first, then stores the purge result on the
	 * success record; a failure marks rolling as disabled instead of failing the export.
	 */
	private void rollFile(BackupRetentionPolicy backupRetentionPolicy, ConnectionHandle connectionHandle) {
		listener.onFinished(getContext().getString(R.string.progress_filerolling_progress), true, false);
		try {
			listener.getSuccess().setFileRolling(backupRetentionPolicy
					.purgeBackups(connectionHandle.createDialog(getContext())));
		} catch (Exception ex) {
			LOG.error("Filerolling failed…", ex);
			listener.getSuccess().markRollingDisabled();
		}
	}


	/**
	 * Writes each collected event's UID back to its row and reports the totals as at most two
	 * summary UPDATE events, each lowering overallEventsProcessed by one. For example, three
	 * entries where insertManualUid returns true twice and false once give successCount 2 and
	 * failedCount 1, so two summary events are sent and the counter drops by 2.
	 */
	private void updateUids(List<EventEntry> eventEntryList) {
		ArrayList<ContentProviderOperation> operationList = new ArrayList<>();
		int successCount = 0;
		int failedCount = 0;
		try {
			// Without a UID column, each UID goes through EventImporter2.insertManualUid one at a
			// time; otherwise all UIDs are sent as one batch of update operations.
			if (EventColumns.UID_2445 == null) {
				// Without a UID column the UIDs are stored one by one
				for (EventEntry entry : eventEntryList) {
					try {
						String uid = EventTools.getEventUid(entry.event);
						if (EventImporter2.insertManualUid(this.resolver, entry.id, uid)) {
							successCount++;
						} else {
							failedCount++;
						}
					} catch (Exception ex) {
						failedCount++;
					}
				}
			} else {
				for (EventEntry entry : eventEntryList) {
					try {
						String uid = EventTools.getEventUid(entry.event);

						QueryBuilder builder = new QueryBuilder(EventColumns.CONTENT_URI, entry.id);
						builder.putString(EventColumns.UID_2445, uid);

						operationList.add(builder.build2().buildUpdate());
					} catch (Exception e) {
						failedCount++;
					}
				}

				// Index 0 of the returned counts is added to the successes and index 2 to the
				// failures, and index 1 is not used.
				int results[] = resolver.countResults(AndroidCalendar.AUTHORITY, operationList);

				successCount += results[0];
				failedCount += results[2];
			}

			if (successCount > 0) {
				ContentValues cv = new ContentValues();
				cv.put(EventPrinterTable.CUSTOM_PROPERTY, getContext()
						.getString(R.string.export_processor_uid_updated_success, successCount));

				listener.getSuccess().overallEventsProcessed--;
				listener.onEvent(ProcessListener.OPERATION.UPDATE,
						ProcessListener.STATE.SUCCESS, 0, null, cv, successCount, null);
			}

			if (failedCount > 0) {
				ContentValues cv = new ContentValues();
				cv.put(EventPrinterTable.CUSTOM_PROPERTY, getContext()
						.getString(R.string.export_processor_uid_updated_failed, failedCount));

				listener.getSuccess().overallEventsProcessed--;
				listener.onEvent(ProcessListener.OPERATION.UPDATE,
						ProcessListener.STATE.FAILED, 0, null, cv, failedCount, null);
			}


		} catch (Exception e) {
			// Reached when something outside the per-entry catches throws, such as the batch call;
			// the whole list is then reported as failed together with the exception.
			ContentValues cv = new ContentValues();
			cv.put(EventPrinterTable.CUSTOM_PROPERTY, getContext()
					.getString(R.string.export_processor_uid_updated_failed, eventEntryList.size()));

			listener.getSuccess().overallEventsProcessed--;
			listener.onEvent(ProcessListener.OPERATION.UPDATE,
					ProcessListener.STATE.FAILED, 0, null, cv, eventEntryList.size(), e);
		}
	}

	/**
	 * Pairs a provider row id with the event converted from that row, for UID write-back.
	 */
	private class EventEntry {
		private VEvent event;
		private long id;

		EventEntry(long id, VEvent event) {
			this.event = event;
			this.id = id;
		}
	}

	// HookMethod
	protected void onCalendarCreated(Calendar calendar) {
		// Override me
	}

	/**
	 * With a UID column, the UID is read straight from the cursor and may be null. Otherwise the
	 * second element of the start-and-title lookup for the row id is used, and a missing or empty
	 * value becomes null, so the converter receives no UID.
	 */
	private String findUid(BaseProvider provider, CursorTool tool) {
		String uid;

		if (EventColumns.UID_2445 != null) {
			uid = tool.getString(EventColumns.UID_2445);
		} else {
			long id = tool.getLong(EventColumns.ID);
			Pair result = EventQuery.queryStartAndTitle(provider, id);
			if (result == null || TextUtils.isEmpty((CharSequence) result.second)) {
				uid = null;
			} else {
				uid = (String) result.second;
			}

		}

		return uid;
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The RuntimeException return type exists only so that callers can write throw
		// sneakyThrow(e) and satisfy the compiler's flow checks.
		throw (T) thrown;
	}

	/**
	 * Supplies the rows to export; export counts the cursor, iterates it and closes it.
	 */
	public interface CursorSource {
		Cursor query();
	}
}
