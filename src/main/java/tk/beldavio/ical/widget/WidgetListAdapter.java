/*
 * Binds a mixed list of Account and Schedule objects into two row layouts through SectionAdapter.
 * Row type 0 is an Account and any other item is type 1, drawn by an embedded ScheduleAdapter;
 * createViewHolderForType builds the holder for each type and initViewHolderForType fills its view
 * references. One selected item, compared by identity, sets the radio button of every row, and the
 * first row of each section shows a header with that section's type text.
 */
package tk.beldavio.ical.widget;

import android.accounts.Account;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import tk.beldavio.android.deprecatedutils.views.adapters.SectionAdapter;
import tk.beldavio.ical.adapters.ScheduleAdapter;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.tools.ExtraLineHeightSpan;
import tk.beldavio.ical.tools.HtmlText;
import tk.beldavio.ical.tools.caldav.AccountHelper;
import tk.beldavio.icalimportexport.R;

/**
 * Simple adapter to present a list of accounts and schedules for the widget configuration.
 */
public class WidgetListAdapter extends SectionAdapter<Object, Object> {

    /**
     * Delegate that sets up and binds the schedule part of type 1 rows through
     * ScheduleHolder.itemState.
     */
    private ScheduleAdapter scheduleAdapter = new ScheduleAdapter(true);

    /**
     * Compared with == against bound items, so it must be the very instance the list holds; null
     * leaves every radio button unchecked.
     */
    private Object selectedItem = null;

    public WidgetListAdapter() {
        super(R.layout.list_item_widget_account, R.layout.list_item_widget_schedule);
    }

    @Override
    public void initViewHolderForType(View v, Object holder, int type) {
        if (type == 1) {
            ScheduleHolder scheduleHolder = (ScheduleHolder) holder;
            scheduleHolder.headerText = v.findViewById(R.id.list_item_widget_header);
            scheduleHolder.radioButton = v.findViewById(R.id.list_item_widget_schedule_radio);
            scheduleAdapter.initViewHolder(v, scheduleHolder.itemState);
        } else {
            AccountHolder accountHolder = (AccountHolder) holder;
            accountHolder.headerText = v.findViewById(R.id.list_item_widget_header);
            accountHolder.accountText = v.findViewById(R.id.list_item_widget_account_text);
            accountHolder.radioButton = v.findViewById(R.id.list_item_widget_account_radio);
        }
    }

    public void setSelectedItem(Object selectedItem) {
        this.selectedItem = selectedItem;
        // Redraws all rows so the old selection unchecks and the new one checks.
        notifyDataSetChanged();
    }

    public Object getSelectedItem() {
        return selectedItem;
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not an Account, null included, is treated as a schedule row.
        return getItem(position) instanceof Account ? 0 : 1;
    }

    @Override
    public Object createViewHolderForType(int type) {
        if (type == 0) {
            return new AccountHolder();
        } else {
            ScheduleHolder scheduleHolder = new ScheduleHolder();
            scheduleHolder.itemState = scheduleAdapter.createViewHolder();
            return scheduleHolder;
        }
    }

    @Override
    public void bindViewWithSection(Object object, int position, Object holder, boolean firstInSection) {
        TextView headerText;
        // Account rows keep CALDAV, the same text sectionNameOf returns for them, so header and
        // section agree.
        Schedule.TYPE type = Schedule.TYPE.CALDAV;
        if (object instanceof Schedule) {
            Schedule schedule = (Schedule) object;
            ScheduleHolder scheduleHolder = (ScheduleHolder) holder;
            scheduleAdapter.bindSchedule(schedule, position, scheduleHolder.itemState, true);
            headerText = scheduleHolder.headerText;
            type = schedule.getType();
            scheduleHolder.radioButton.setChecked(object == selectedItem);
        } else {
            Account account = (Account) object;
            AccountHolder accountHolder = (AccountHolder) holder;
            SpannableStringBuilder builder = new SpannableStringBuilder();
            String accountName = new AccountHelper(accountHolder.accountText.getContext()).getName(account);
            // Spacing added after each appended line, a sixth of the text's line height: 48 px
            // gives 8 px.
            int extraLineHeight = accountHolder.accountText.getLineHeight() / 6;
            // With a display name, the bold name is enlarged 1.2 times and the raw account name
            // follows on a new line; without one only the raw name is shown, with no extra
            // spacing.
            if (!TextUtils.isEmpty(accountName)) {
                appendSection(builder, HtmlText.fromHtml("<b>" + accountName + "</b>"), extraLineHeight);
                builder.setSpan(new RelativeSizeSpan(1.2f), 0, builder.length(), 0);
                appendSection(builder, account.name, extraLineHeight);
            } else {
                builder.append(account.name);
            }
            accountHolder.accountText.setText(builder);
            headerText = accountHolder.headerText;
            accountHolder.radioButton.setChecked(object == selectedItem);
        }

        // Only the first row of a section shows the header; recycled rows must hide it again,
        // hence the GONE branch.
        if (firstInSection) {
            headerText.setVisibility(View.VISIBLE);
            headerText.setText(type.getText());
        } else {
            headerText.setVisibility(View.GONE);
        }
    }

    @Override
    protected CharSequence sectionNameOf(Object object) {
        // Schedules are grouped by their type text, and every account falls in the CALDAV section.
        if (object instanceof Schedule) {
            return ((Schedule) object).getType().getText();
        } else {
            return Schedule.TYPE.CALDAV.getText();
        }
    }

    /**
     * Adds a newline only between parts, then marks the end of the text with a zero-length
     * ExtraLineHeightSpan of the given size.
     */
    private void appendSection(SpannableStringBuilder builder, CharSequence text, int extraLineHeight) {
        if (builder.length() > 0) {
            builder.append("\n");
        }
        builder.append(text);
        int offset = builder.length();
        builder.setSpan(new ExtraLineHeightSpan(extraLineHeight), offset, offset, 0);
    }

    /**
     * View references for an account row, filled once in initViewHolderForType.
     */
    private class AccountHolder {
        private TextView headerText;

        private TextView accountText;

        private RadioButton radioButton;
    }

    /**
     * Schedule row references; itemState is the ScheduleAdapter holder created together with it in
     * createViewHolderForType.
     */
    private class ScheduleHolder {
        private TextView headerText;

        private ScheduleAdapter.ScheduleHolder itemState;

        private RadioButton radioButton;
    }
}
