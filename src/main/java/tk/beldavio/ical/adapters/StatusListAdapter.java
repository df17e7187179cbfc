/*
 * Shows processing results for calendar events as list rows, one row per StatusObject<VEvent> from
 * a multimap passed to the base adapter. The first initViewHolder call creates the shared
 * resources and formatters, and every bind step after it relies on them. bindViewWithSection then
 * fills each row in a fixed set of steps: a coloured status background, the event's details with
 * any items stored under its hash, summaries of its alarm and attendee results, and the error
 * text. Alarm and attendee results are tallied by state and operation into one comma-joined line.
 */
package tk.beldavio.ical.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Joiner;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Attendee;

import app.util.IntentUtils;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.model.models.EventColumns;
import tk.beldavio.ical.model.models.prettyprint.EventPrettyPrinter;
import tk.beldavio.ical.model.models.prettyprint.EventPrinterTable;
import tk.beldavio.ical.model.models.prettyprint.PrettyPrinter;
import tk.beldavio.ical.model.models.prettyprint.StatusContentPrinter;
import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.processor.StatusContent;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.tools.EventTools;
import tk.beldavio.ical.tools.HtmlText;
import tk.beldavio.icalimportexport.R;

public class StatusListAdapter extends ChildAwareAdapter<StatusObject<VEvent>, StatusListAdapter.StatusViewHolder> {

	protected EventPrettyPrinter eventFormatter;

	/**
	 * Null until the first view holder is initialised; initFormatters treats a non-null value as a
	 * sign that resources and both formatters already exist.
	 */
	protected EventPrinterTable contentFormatter;

	protected Resources resources;

	/**
	 * Passed to both formatters and checked for 0, which makes the event and error text
	 * selectable; the three-argument constructor leaves it at this default.
	 */
	private int listMode = 50;

	public class StatusViewHolder {
		protected TextView eventView;

		protected TextView alarmsView;

		protected TextView attendeesView;

		protected TextView exceptionView;

		protected View statusView;

	}

	/**
	 * Uses the default list mode of 50.
	 */
	public StatusListAdapter(Multimap<Integer, StatusObject<VEvent>> result) {
		this(result, 50);
	}

	/**
	 * Always uses the list_item_error layout with section headers switched on.
	 */
	public StatusListAdapter(Multimap<Integer, StatusObject<VEvent>> result,
							 int listMode) {
		super(result, R.layout.list_item_error, true);
		this.listMode = listMode;

	}

	/**
	 * Lets subclasses choose their own layout; listMode keeps its default here.
	 */
	public StatusListAdapter(Multimap<Integer, StatusObject<VEvent>> items,
							 int layoutId,
							 boolean setHeader) {
		super(items, layoutId, setHeader);
	}

	/**
	 * Returns true as soon as one alarm result is in a failure state; null or empty input counts
	 * as no failure.
	 */
	private boolean hasFailedAlarm(Iterable<StatusObject<VAlarm>> iterable) {
		if (iterable == null) {
			return false;
		}
		for (StatusObject<VAlarm> status : iterable) {
			if (isFailureState(status.getState())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The same check as hasFailedAlarm, applied to attendee results.
	 */
	private boolean hasFailedAttendee(Iterable<StatusObject<Attendee>> iterable) {
		if (iterable == null) {
			return false;
		}
		for (StatusObject<Attendee> status : iterable) {
			if (isFailureState(status.getState())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs on every initViewHolder but does its work once, taking resources from the first view's
	 * context, so all rows share these objects.
	 */
	private void initFormatters(Context context) {
		if (contentFormatter != null) {
			return;
		}
		resources = context.getResources();
		contentFormatter = new EventPrinterTable(listMode, context.getResources());
		eventFormatter = new EventPrettyPrinter(listMode,
												context.getResources());
	}

	/**
	 * Any state other than SKIPPED or SUCCESS counts as a failure, including FAILED, QUITE_FAILED
	 * and a null state.
	 */
	private boolean isFailureState(ProcessListener.STATE state) {
		return state != ProcessListener.STATE.SKIPPED
			   && state != ProcessListener.STATE.SUCCESS;
	}

	/**
	 * Adds up counts, not objects. FAILED and QUITE_FAILED go to failed and SKIPPED goes to
	 * skipped. Every other state is sorted by operation, and an operation other than INSERT,
	 * UPDATE, DELETE or SAVE is dropped. For example, an INSERT with count 3 and a FAILED with
	 * count 1 give failed 1 and inserted 3.
	 */
	private String buildStatusSummary(List<StatusObject<?>> statusObjects) {
		int skipped = 0;
		int failed = 0;
		int inserted = 0;
		int updated = 0;
		int deleted = 0;
		int saved = 0;

		for (StatusObject<?> object : statusObjects) {
			if (object.getState() == ProcessListener.STATE.FAILED
				|| object.getState() == ProcessListener.STATE.QUITE_FAILED) {
				failed += object.getCount();

			} else if (object.getState() == ProcessListener.STATE.SKIPPED) {
				skipped += object.getCount();

			} else {
				if (object.getOperation() == ProcessListener.OPERATION.INSERT) {
					inserted += object.getCount();
				} else if (object.getOperation() == ProcessListener.OPERATION.UPDATE) {
					updated += object.getCount();
				} else if (object.getOperation() == ProcessListener.OPERATION.DELETE) {
					deleted += object.getCount();
				} else if (object.getOperation() == ProcessListener.OPERATION.SAVE) {
					saved += object.getCount();
				}
			}
		}
		return formatSummary(failed, deleted, inserted, skipped, updated,
							 saved);
	}

	/**
	 * Builds the parts in a fixed order (failed, deleted, inserted, skipped, updated, saved) and
	 * leaves out zero totals, so failed 1 and inserted 3 become the number 1 with the failed text,
	 * then a comma, then 3 with the inserted text. It reads the resources field, so initFormatters
	 * must have run. All zeros give an empty string.
	 */
	private String formatSummary(int failed,
								 int deleted,
								 int inserted,
								 int skipped,
								 int updated,
								 int saved) {
		List<String> parts = new ArrayList<>();
		if (failed != 0) {
			parts.add(failed + " " + resources.getString(R.string.status_failed));
		}
		if (deleted != 0) {
			parts.add(deleted + " " + resources.getString(R.string.status_deleted));
		}
		if (inserted != 0) {
			parts.add(inserted + " " + resources.getString(R.string.status_inserted));
		}
		if (skipped != 0) {
			parts.add(skipped + " " + resources.getString(R.string.status_skipped));
		}
		if (updated != 0) {
			parts.add(updated + " " + resources.getString(R.string.status_updated));
		}
		if (saved != 0) {
			parts.add(saved + " " + resources.getString(R.string.status_saved));
		}
		return parts.size() == 0 ? "" : Joiner.on(", ").join(parts);
	}

	@Override
	public StatusViewHolder createViewHolder() {
		return new StatusViewHolder();
	}

	@Override
	public void initViewHolder(View v, StatusViewHolder holder) {
		initFormatters(v.getContext());
		holder.eventView = (TextView) v.findViewById(R.id.list_item_error_vevent);
		holder.alarmsView = (TextView) v.findViewById(R.id.list_item_error_alarms);
		holder.attendeesView = (TextView) v.findViewById(R.id.list_item_error_attendees);
		holder.exceptionView = (TextView) v.findViewById(R.id.list_item_error_exception);
		holder.statusView = v.findViewById(R.id.list_item_error_status);
		// In list mode 0 the event and error text are selectable; bindDetails keeps the event view
		// clickable in that mode.
		if (listMode == 0) {
			holder.eventView.setTextIsSelectable(true);
			holder.exceptionView.setTextIsSelectable(true);
		}

	}

	/**
	 * Each step sets its views' visibility in both branches, so a reused holder shows nothing left
	 * over from its previous item.
	 */
	@Override
	public void bindViewWithSection(StatusObject<VEvent> item, int position, StatusViewHolder holder, boolean isSectionblock) {
		bindStatusBackground(item, holder);
		bindDetails(position, item, holder);
		bindAttendees(item, holder);
		bindAlarms(item, holder);
		bindException(item, holder);
	}

	/**
	 * Keys rows by the status object's own hashCode; bindDetails looks up the items kept under
	 * this key.
	 */
	@Override
	protected int computeHash(StatusObject<VEvent> item) {
		return item.hashCode();
	}

	/**
	 * Only alarm results with a positive count enter the summary. A non-null list whose entries
	 * are all zero gives an empty line that stays visible, while a null list hides the view.
	 */
	private void bindAlarms(StatusObject<VEvent> item, StatusViewHolder holder) {
		if (item.getAlarms() != null) {
			List<StatusObject<?>> alarmStatusObjects = new ArrayList<>(item.getAlarms().size());
			for (StatusObject<VAlarm> value : item.getAlarms()) {
				if (value.getCount() > 0) {
					alarmStatusObjects.add(value);
				}
			}

			holder.alarmsView.setText(buildStatusSummary(alarmStatusObjects));
			holder.alarmsView.setVisibility(View.VISIBLE);
		} else {
			holder.alarmsView.setVisibility(View.GONE);
		}

	}

	/**
	 * Uses the same filtering as bindAlarms, applied to attendee results.
	 */
	private void bindAttendees(StatusObject<VEvent> item,
			StatusViewHolder holder) {
		if (item.getAttendees() != null) {
			List<StatusObject<?>> attendeeStatusObjects = new ArrayList<>(item.getAttendees().size());
			for (StatusObject<Attendee> value : item.getAttendees()) {
				if (value.getCount() > 0) {
					attendeeStatusObjects.add(value);
				}
			}
			holder.attendeesView.setText(buildStatusSummary(attendeeStatusObjects));
			holder.attendeesView.setVisibility(View.VISIBLE);
		} else {
			holder.attendeesView.setVisibility(View.GONE);
		}
	}

	/**
	 * Red when the event itself failed. Yellow when the event succeeded or was skipped but at
	 * least one alarm or attendee failed, so a SUCCESS event with one FAILED alarm is yellow.
	 * Green otherwise.
	 */
	private void bindStatusBackground(StatusObject<VEvent> item, StatusViewHolder holder) {
		int bgResource = R.color.status_green;
		if (isFailureState(item.getState())) {
			bgResource = R.color.status_red;
		} else if (hasFailedAlarm(item.getAlarms())
				   || hasFailedAttendee(item.getAttendees())) {
			bgResource = R.color.status_yellow;
		}
		holder.statusView.setBackgroundResource(bgResource);
	}

	/**
	 * Builds one HTML string: an underlined bold header, then the first content that is available,
	 * checked in the order content values, event object, link, exception.
	 */
	private void bindDetails(int position,
			StatusObject<VEvent> status,
			StatusViewHolder holder) {
		StringBuilder sb = new StringBuilder();
		int headerTextRes = 0;
		// A skipped item takes its header text from its state and any other item takes it from its
		// operation; 0 means no header.
		if (status.getState() == ProcessListener.STATE.SKIPPED) {
			headerTextRes = status.getState().getStringRes(status.getDirection());
		} else if (status.getOperation() != null) {
			headerTextRes = status.getOperation().getStringRes(status.getDirection());
		}
		if (headerTextRes != 0) {
			sb.append("<u><b>" + resources.getString(headerTextRes)
					  + "</b></u><br>");
		}
		// Marks where the body starts, so a row without a body can be detected below.
		int sizeBeforeAppend = sb.length();
		final StatusContent<VEvent> content = status.getContent();

		if (content.getContentValues() != null) {
			contentFormatter.appendChanges(sb, content.getContentValues());
		} else if (content.getObject() != null) {
			eventFormatter.appendEventProperties(sb, content.getObject());
		} else if (content.getHref() != null) {
			StatusContentPrinter.appendUrl(sb, content);
		} else if (content.getException() != null) {
			sb.append(ExceptionToString.getErrorMessage(content.getException(),
														holder.eventView.getContext()));
		}

		// Items stored under this row's hash are listed as moved events.
		int hashcode = getHash(position, status);
		if (hasKey(hashcode)) {
			Collection<StatusObject<VEvent>> moved = getItems(hashcode);
			appendMovedEvents(moved, sb);
		}

		// If nothing followed the header and the status carries no exception of its own, the count
		// is shown instead. A skipped status with count 4 and no content therefore reads as its
		// header followed by 4.
		if (sizeBeforeAppend == sb.length()
				&& status.getException() == null) {
			sb.append(status.getCount());
		}

		// Only an item with no header, no body and an exception of its own ends up empty and
		// hidden here.
		if (sb.length() == 0) {
			holder.eventView.setVisibility(View.GONE);
		} else {
			holder.eventView.setText(HtmlText.fromHtml(sb.toString()));
			holder.eventView.setVisibility(View.VISIBLE);
		}

		// A row with a link opens it on tap. The listener is replaced on every bind, so a reused
		// row never keeps the link of a previous row.
		if (content.getHref() != null) {
			holder.eventView.requestFocus();
			holder.eventView.setOnClickListener(view -> {
				IntentUtils.openUrlPreferChrome(holder.eventView.getContext(), content.getHref(), true);
			});
		} else {
			holder.eventView.setOnClickListener(null);
			// setOnClickListener makes the view clickable; only a selectable text stays so.
			holder.eventView.setClickable(listMode == 0);
		}

	}

	/**
	 * Writes each moved item as its original time, an arrow, its new start and an optional end.
	 * The times come from the event object, or from the original instance time and the start and
	 * end columns of its content values.
	 */
	private void appendMovedEvents(Collection<StatusObject<VEvent>> moved,
			StringBuilder sb) {
		sb.append("<br><b>");
		sb.append(resources.getString(R.string.pretty_print_event_moved));
		sb.append("</b> ");
		int count = 0;
		for (StatusObject<VEvent> track : moved) {
			int lengthBefore = sb.length();
			int countBefore = count;
			try {
				// A separator goes before every entry after the first.
				if (count != 0) {
					sb.append(", ");
				}
				StatusContent<VEvent> movedContent = track.getContent();
				count = 1;
				if (movedContent.getObject() != null) {
					sb.append(PrettyPrinter.formatDate(EventTools.getPropertyMillis(movedContent.getObject()
																			.getRecurrenceId())));
					sb.append("&#8594;");
					sb.append(PrettyPrinter.formatDate(EventTools.getPropertyMillis(movedContent.getObject()
																			.getStartDate())));
					if (movedContent.getObject().getEndDate() != null) {
						sb.append("-");
						sb.append(PrettyPrinter.formatDate(EventTools.getPropertyMillis(movedContent.getObject()
																							.getEndDate())));
					}
				} else if (movedContent.getContentValues() != null) {
					sb.append(PrettyPrinter.formatDate(movedContent.getContentValues()
															 .getAsLong(EventColumns.ORIGINAL_INSTANCE_TIME)));
					sb.append("&#8594;");
					sb.append(PrettyPrinter.formatDate(movedContent.getContentValues()
															 .getAsLong(EventColumns.DTSTART)));
					if (movedContent.getContentValues()
									.containsKey(EventColumns.DTEND)) {
						sb.append("-");
						sb.append(PrettyPrinter.formatDate(movedContent.getContentValues()
																 .getAsLong(EventColumns.DTEND)));
					}
				}
				count = 1;

			} catch (Exception e) {
				// entries that cannot be formatted are skipped
				sb.setLength(lengthBefore);
				// Restoring both the length and the counter drops a partly written entry together
				// with its separator, so the next entry does not start with a stray comma.
				count = countBefore;
			}

		}
	}

	/**
	 * Wraps the exception's message in a string resource, lets StatusContentPrinter add details
	 * from the content, and renders the whole text as HTML.
	 */
	private void bindException(StatusObject<VEvent> status,
			StatusViewHolder holder) {
		if (status.getException() != null) {
			holder.exceptionView.setVisibility(View.VISIBLE);
			Context context = holder.exceptionView.getContext();
			StringBuilder sb = new StringBuilder(context.getString(R.string.activity_error_list_event_error,
																   ExceptionToString
																		   .getErrorMessage(status.getException(),
																							context)));
			StatusContentPrinter.appendError(sb, status.getContent(), status.getException());
			holder.exceptionView.setText(HtmlText.fromHtml(sb.toString()));
		} else {
			holder.exceptionView.setVisibility(View.GONE);
		}
	}

}
