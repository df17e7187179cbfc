/*
 * Builds an HTML summary of a processing result held in a Success, and can wrap it as a Spanned
 * through HtmlText. Sections come in a fixed order: event counts; reminder and attendee counts
 * unless the account was deleted; timezone conversions; custom text; the processed total; a
 * verification failure note; extra text from the result; and the file-rolling outcome. Each type
 * section lists, per operation, the success, skipped and failed counts inside small tags. Trailing
 * "<br>" tags are stripped at the end. The shorter overloads pass a null custom summary and, where
 * absent, false for the account flag.
 */
package tk.beldavio.ical.model.models.prettyprint;

import android.content.Context;
import android.content.res.Resources;
import android.text.Spanned;
import android.text.TextUtils;

import tk.beldavio.ical.processor.ProcessListener;
import tk.beldavio.ical.tools.HtmlText;
import tk.beldavio.ical.tools.Success;
import tk.beldavio.icalimportexport.R;

public class SummaryBuilder {
	public static Spanned buildSpannedSummary(final Success success, final Context context, final boolean isAccountDeleted) {
		return buildSpannedSummary(success, context, null, isAccountDeleted);
	}

	public static Spanned buildDefaultSpannedSummary(final Success success, final Context context) {
		return buildSpannedSummary(success, context, null, false);
	}

	public static String buildSummary(final Success success, final Context context) {
		return buildSummary(success, context, null, false);
	}

	public static Spanned buildSpannedSummary(final Success success, final Context context, final CharSequence customSummary, final boolean isAccointDeleted) {
		return HtmlText.fromHtml(buildSummary(success, context, customSummary, isAccointDeleted));
	}

	public static String buildSummary(final Success success, final Context context, final CharSequence customSummary, final boolean isAccointDeleted) {
        final StringBuilder summaryBuilder = new StringBuilder();
        final Resources resources = context.getResources();

        {
            // Each type is built into its own builder so its heading is written only when at least
            // one operation produced a count.
            StringBuilder eventBuilder = new StringBuilder();
            appendTypeSection(success, ProcessListener.TYPE.EVENT, eventBuilder,resources);
            if (eventBuilder.length() > 0) {
                summaryBuilder.append(resources.getString(R.string.progress_event));
                summaryBuilder.append(eventBuilder);
            }
        }

        // For a deleted account only the event section is reported; reminder and attendee counts
        // are left out.
        if (!isAccointDeleted) {
            StringBuilder reminderBuilder = new StringBuilder();
            appendTypeSection(success, ProcessListener.TYPE.REMINDER, reminderBuilder, resources);
            if (reminderBuilder.length() > 0) {
                summaryBuilder.append(resources.getString(R.string.progress_reminder));
                summaryBuilder.append(reminderBuilder);
            }

            StringBuilder attendeeBuilder = new StringBuilder();
            appendTypeSection(success, ProcessListener.TYPE.ATTENDEE, attendeeBuilder, resources);
            if (attendeeBuilder.length() > 0) {
                summaryBuilder.append(resources.getString(R.string.progress_attendee));
                summaryBuilder.append(attendeeBuilder);
            }
        }

        if (success.hasTimezones()) {
            StringBuilder sb = new StringBuilder();
            // Each conversion is prefixed with "<br>", and the joined text is inserted into the
            // localized format string as one argument.
            for (String conversion: success.timezones) {
                sb.append("<br>");
                sb.append(conversion);
            }
            summaryBuilder.append(resources.getString(R.string.task_insert_timezone_conversions, sb.toString()));
        }

        if (customSummary != null) {
            summaryBuilder.append("<br>");
            summaryBuilder.append(customSummary);
        }

        // Separates the detail sections from the totals that follow; if nothing follows, the tag
        // is removed by the trailing strip below.
        if (summaryBuilder.length() > 0) {
            summaryBuilder.append("<br>");
        }

        // An overall count of -1 skips the totals line; a processed count of zero or an overall
        // count of zero suppresses it as well.
        if (success.overallCount != -1) {
            int overallProcessed = 0;
            // A deleted-account run reports its own processed counter instead of the normal one.
            if (isAccointDeleted) {
                overallProcessed = success.overallEventsProcessedDeleted;
            }
            else {
                overallProcessed = success.overallEventsProcessed;
            }

            if (overallProcessed != 0 && success.overallCount != 0) {
                summaryBuilder.append(resources.getString(R.string.progress_processed, overallProcessed, success.overallCount));
            }
        }
        
        if (success.isVerificationFailed()) {
        	 summaryBuilder.append(resources.getString(R.string.progress_verification_failed));
        }

        if (!TextUtils.isEmpty(success.getAddition())) {
            summaryBuilder.append(success.getAddition());
        }
        
        int fileRolling = success.getFileRolling();
        // -2 marks a failed file rolling, non-negative values are the rolled count
        if (fileRolling == -2) { 
        	 summaryBuilder.append(resources.getString(R.string.progress_filerolling_failed));
        } else if (fileRolling >= 0) {
        	 summaryBuilder.append(resources.getString(R.string.progress_filerolling_success, fileRolling));
        }
        
        
        
        String summary = summaryBuilder.toString();
        // The regex removes every consecutive trailing tag, so "x<br><br>" becomes "x"; the
        // endsWith check skips the regex when there is none.
        if (summary.endsWith("<br>")) {
            summary = summary.replaceAll("(<br>)+$", "");
        }
        return summary;
	}

    private static void appendTypeSection(Success success, ProcessListener.TYPE type, StringBuilder summaryBuilder, Resources resources) {
        // This call order fixes the line order within each type: delete, insert, update, then
        // save.
        appendOperationSection(success, type, ProcessListener.OPERATION.DELETE, summaryBuilder, resources, R.string.progress_deleted);
        appendOperationSection(success, type, ProcessListener.OPERATION.INSERT, summaryBuilder, resources, R.string.progress_inserted);
        appendOperationSection(success, type, ProcessListener.OPERATION.UPDATE, summaryBuilder, resources, R.string.progress_updated);
        appendOperationSection(success, type, ProcessListener.OPERATION.SAVE, summaryBuilder, resources, R.string.progress_saved);
    }

    private static void appendOperationSection(Success success, ProcessListener.TYPE type, ProcessListener.OPERATION operation, StringBuilder summaryBuilder, Resources resources, int descriptionId) {
        int success_delete_count = success.getProgress(type, operation, ProcessListener.STATE.SUCCESS);
        // FAILED and QUITE_FAILED are summed and shown as a single failed count.
        int failed_delete_count = success.getProgress(type, operation, ProcessListener.STATE.FAILED)+ success.getProgress(type, operation, ProcessListener.STATE.QUITE_FAILED);
        int skipped_delete_count = success.getProgress(type, operation, ProcessListener.STATE.SKIPPED);
        // A line is written only if at least one count is positive; each line ends in
        // "</small><br>", so a non-empty type section always ends with a break.
        if (success_delete_count > 0 || failed_delete_count > 0 || skipped_delete_count > 0) {
            summaryBuilder.append("<small>");
            summaryBuilder.append(resources.getString(descriptionId));
            appendCounts(success_delete_count, failed_delete_count, skipped_delete_count, summaryBuilder, resources);
            summaryBuilder.append("</small><br>");
        }
    }

    private static void appendCounts(int success_delete_count, int failed_delete_count, int skipped_delete_count, StringBuilder summaryBuilder, Resources resources) {
        // Set once any count has been written, so ", " precedes only later counts; with 3
        // successes, 0 skipped and 2 failures the output is the success text, ", ", then the
        // failed text.
        boolean success = false;
        if (success_delete_count > 0) {
            summaryBuilder.append(resources.getString(R.string.progress_success, success_delete_count));
            success = true;
        }
        if (skipped_delete_count > 0) {
            if (success) {
                summaryBuilder.append(", ");
            }
            summaryBuilder.append(resources.getString(R.string.progress_skipped, skipped_delete_count));
            success = true;
        }
        if (failed_delete_count > 0) {
            if (success) {
                summaryBuilder.append(", ");
            }
            summaryBuilder.append(resources.getString(R.string.progress_failed, failed_delete_count));
        }
    }
}
