/*
 * Shows the outcome of a sync as a list of status entries and lets the user act on each one. A
 * factory method packs either an error collector plus calendar info, or a single exception, into
 * the arguments. onViewCreated reads them back, turns them into StatusObject entries, picks the
 * sectioned or plain list view, and fills a SyncerReportAdapter with the merged entries. Actions
 * chosen in the list come back through resolve and run on a ReportResolutionTask, which also
 * receives the permission and activity results this fragment forwards. The host must be a
 * SyncerReportActivity, which supplies the account and schedule.
 */
package tk.beldavio.ical.sync;

import android.accounts.Account;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

import net.fortuna.ical4j.model.component.VEvent;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.android.deprecatedutils.views.SectionListView;
import tk.beldavio.ical.adapters.SyncerReportAdapter;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor.CountingProcessListener;
import tk.beldavio.ical.processor.StatusContent;
import tk.beldavio.ical.processor.StatusObject;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.ical.tools.EventMerger;
import tk.beldavio.ical.tools.caldav.CaldavHelper;
import tk.beldavio.ical.views.sync.SyncResolutionView;
import tk.beldavio.icalimportexport.R;

public class SyncerReportFragment extends Fragment implements SyncResolutionView.ResolutionListener {

    private static final Logger LOGGER = LoggerFactory.getLogger("tk.beldavio.ical.sync.SyncerReportFragment");

    /**
     * Package-private so ReportResolutionTask can update the list after an operation; both are
     * assigned in onViewCreated.
     */
    SyncerReportAdapter adapter;
    List<StatusObject<VEvent>> statusObjects;
    private Account account;
    private Schedule schedule;
    private ResolutionTask resolutionTask;

    /**
     * Builds a report for a finished sync; onViewCreated checks for the "collector" key to choose
     * this path, so the key names in both places must match.
     */
    public static Fragment newFromCollector(ErrorCollector.Collector collector, CalendarInfo calendarInfo) {
        Bundle extras = new Bundle();
        extras.putSerializable("collector", collector);
        extras.putSerializable("calendarInfo", calendarInfo);
        Fragment f = new SyncerReportFragment();
        f.setArguments(extras);
        return f;
    }

    /**
     * Builds a report for a sync that failed as a whole; without a "collector" argument,
     * onViewCreated shows the single exception in the plain list and uses no calendar.
     */
    public static Fragment newFromException(Exception e) {
        Bundle extras = new Bundle();
        extras.putSerializable("exc", e);
        SyncerReportFragment f = new SyncerReportFragment();
        f.setArguments(extras);
        return f;
    }

    private List<StatusObject<VEvent>> exceptionToStatuses(Exception e) {
        List<StatusObject<VEvent>> statusObjects = new ArrayList<>();
        addGlobalException(statusObjects, e);
        return statusObjects;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_syncerreport, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Stays null on the exception path, so the resolution task is then created without a
        // calendar.
        AndroidCalendar calendar = null;
        ListView listView;
        boolean globalException;

        // Any failure in the setup below, including a host that is not a SyncerReportActivity,
        // shows an error dialog whose dismissal finishes the activity.
        try {
            account = ((SyncerReportActivity) getActivity()).getAccount();
            schedule = ((SyncerReportActivity) getActivity()).getSchedule();

            if (getArguments().containsKey("collector")) {
                calendar = CaldavHelper.getOrCreateCalendar(getContext(),
                        account, (CalendarInfo) getArguments().getSerializable("calendarInfo"));
                statusObjects = collectStatuses((ErrorCollector.Collector) getArguments().getSerializable("collector"));
                globalException = false;
            } else {
                statusObjects = exceptionToStatuses((Exception) getArguments().getSerializable("exc"));
                globalException = true;
            }

            // The fragment is passed twice: once as the report whose list is updated, once as the
            // fragment the base task works with.
            resolutionTask = new ReportResolutionTask(this, this, (LoadingPanelView)
                    view.findViewById(R.id.loading), account, calendar, schedule);

            // Collector reports use the sectioned list with a pinned header, exception reports use
            // the plain list; the unused list is hidden.
            if (!globalException) {
                SectionListView sectionListView = (SectionListView) view
                        .findViewById(R.id.fragment_syncerreport_sectionlistview);
                listView = sectionListView;
                View header = LayoutInflater.from(getActivity()).inflate(R.layout.list_item_syncerreport_header, listView, false);
                sectionListView.setPinnedHeaderView(header);
                view.findViewById(R.id.fragment_syncerreport_listview).setVisibility(View.GONE);
            } else {
                listView = (ListView) view.findViewById(R.id.fragment_syncerreport_listview);
                view.findViewById(R.id.fragment_syncerreport_sectionlistview).setVisibility(View.GONE);
            }

            // Entries are merged before display, and the adapter receives both the merged multimap
            // and the merged flat list.
            EventMerger.MergeResult<StatusObject<VEvent>> mergeResult = EventMerger.mergeStatusObjects(statusObjects);
            adapter = new SyncerReportAdapter(mergeResult.getMultimap(), getResources(),
                    globalException, this);
            adapter.setItems(mergeResult.getList());

            listView.setAdapter(adapter);
        } catch (Exception e) {
            DialogFactory.showErrorDialog(getActivity(), e, new ReportDismissListener(this));
        }
    }

    /**
     * Entries come in a fixed order: the global exception first, then import entries, then export
     * entries. A collector with none of these gives an empty list.
     */
    private List<StatusObject<VEvent>> collectStatuses(ErrorCollector.Collector collector) {
        List<StatusObject<VEvent>> statusObjects = new ArrayList<>();

        addGlobalException(statusObjects, collector.getException());

        if (collector.getImportListener() != null) {
            addStatuses(CountingProcessListener.STATUSTYPE.IMPORT, statusObjects, collector.getImportListener());
        }
        if (collector.getExportListener() != null) {
            addStatuses(CountingProcessListener.STATUSTYPE.EXPORT, statusObjects, collector.getExportListener());
        }
        return statusObjects;
    }

    /**
     * A null exception adds nothing; otherwise one entry holding no event and only the exception
     * is added, tagged GLOBAL_EXCEPTION.
     */
    private void addGlobalException(List<StatusObject<VEvent>> statusObjects, Exception e) {
        if (e != null) {
            StatusObject<VEvent> statusObject = new StatusObject<>(1,
                    0L, new StatusContent<>(null), null, null, e);
            statusObject.setStatusType(CountingProcessListener.STATUSTYPE.GLOBAL_EXCEPTION);
            statusObjects.add(statusObject);
        }
    }

    /**
     * Tags each listener entry with the given type and adds those same objects, so the listener's
     * own entries are changed as well.
     */
    private void addStatuses(
            CountingProcessListener.STATUSTYPE statustype,
            List<StatusObject<VEvent>> statusObjects,
            CountingProcessListener listener) {
        for (StatusObject<VEvent> item : listener.getEvents()) {
            item.setStatusType(statustype);

            statusObjects.add(item);
        }
    }

    /**
     * BUY_PRO opens the activity's unlock flow by building its listener with a no-op callback and
     * invoking it at once; every other operation is started on the resolution task with the
     * operation and its status.
     */
    @Override
    public void resolve(StatusObject<VEvent> status, ResolutionTask.OPERATION op) {
        if (op == ResolutionTask.OPERATION.BUY_PRO) {
            ((SyncerReportActivity) getActivity()).createUnlockListener((dialog, which) -> {
            }).onClick(null, 0);
        } else {
            resolutionTask.startTask(Pair.create(op, status));
        }
    }

    /**
     * Permission results are handed to the resolution task unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        resolutionTask.forwardPermissionResult(requestCode, permissions, grantResults);
    }

    /**
     * Only the request and result codes reach the task; the returned intent is not passed on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        resolutionTask.forwardResult(requestCode, resultCode);
    }
}
