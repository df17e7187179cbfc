/*
 * Shows a modal dialog for browsing a FileItem tree, local or WebDAV, and picking a file or
 * folder. show builds the views and opens the start item; openItem asks the item to loadChildren,
 * and the results come back through this class's ListingCallback methods. onLoaded filters and
 * sorts the entries, and showDirectory pushes the folder onto the history stacks, which goUp pops
 * again. A choice ends with listener.onSelected followed by dismissing the dialog.
 */
package tk.beldavio.ical.tools.dialog;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.adapters.FileListAdapter;
import tk.beldavio.ical.tools.DialogFactory;
import tk.beldavio.icalimportexport.R;

public class FileChooseDialog<E extends FileItem<E>> implements ListingCallback<E> {
	private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.tools.dialog.FileChooseDialog");
	private ListView listView;
	private FileListAdapter adapter;
	public static long lastOpened = 0;
	private View addFolderButton;
	E currentItem;
	SelectionListener<E> listener;
	LIST_TYPE listType;
	private View backButton;
	private View okButton;
	private TextView breadcrumb;
	private Spinner preselectSpinner;
	/**
	 * history and historyLists are pushed, popped and cleared together, so equal depths refer to
	 * the same folder; the top of history is the folder on screen.
	 */
	Stack<E> history = new Stack<E>();
	Stack<List<E>> historyLists = new Stack<List<E>>();
	/**
	 * Holds the first visible row of each folder left by descending; pushed in onLoaded and popped
	 * in goUp.
	 */
	private Stack<Integer> scrollPositions = new Stack<Integer>();
	Predicate<E> filter;
	private Activity activity;
	private LoadingPanelView loadingPanel;
	AlertDialog dialog;
	WRITE_TYPE writeType;

	public void show(final Activity activity, final E atItem, final SelectionListener<E> listener, final LIST_TYPE listType, final WRITE_TYPE writeType, boolean multiple) {
		show(activity, atItem, listener, listType, writeType, null, multiple);
	}

	public void show(final Activity activity, final E atItem, final SelectionListener<E> listener, final LIST_TYPE listType, final WRITE_TYPE writeType, final Predicate<E> filter, boolean multiple) {
		this.filter = filter;
		this.activity = activity;
		this.listType = listType;
		this.writeType = writeType;
		this.listener = listener;

		final AlertDialog.Builder builder = DialogFactory.createBuilder(activity);

		LayoutInflater inflater = LayoutInflater.from(activity);
		View contentView = inflater.inflate(R.layout.dialog_file, null);
		breadcrumb = (TextView) contentView.findViewById(R.id.dialog_file_breadcrumb);
		preselectSpinner = (Spinner) contentView.findViewById(R.id.dialog_file_preselect);
		listView = (ListView) contentView.findViewById(R.id.dialog_file_listview);
		loadingPanel = (LoadingPanelView) contentView.findViewById(R.id.dialog_file_loadingpanel);
		adapter = new FileListAdapter(null, multiple);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new ItemClickListener());
		addFolderButton = contentView.findViewById(R.id.dialog_file_add_folder);
		addFolderButton.setOnClickListener(new AddFolderListener());
		// A start item with a null or empty path gets no storage switcher set up.
		if (!TextUtils.isEmpty(atItem.getPath())) {
			setupPreselect(atItem);
		}

		final OkButtonListener positiveListener;
		// Only folder-capable modes get an OK button; in FILE mode a choice is made only by
		// tapping a file.
		if (listType == LIST_TYPE.DIRECTORY || listType == LIST_TYPE.BOTH) {
			// The null listener here, with the real listener set on the button after show, keeps a
			// tap from dismissing the dialog automatically, so selectItem decides when to close
			// it.
			builder.setPositiveButton(android.R.string.ok, null);
			builder.setTitle(R.string.dialog_choose_folder_title);
			positiveListener = new OkButtonListener();
		} else {
			builder.setTitle(R.string.dialog_choose_file_title);
			positiveListener = null;
		}
		builder.setNeutralButton(R.string.dialog_choose_folder_back, null);
		builder.setNegativeButton(android.R.string.cancel, null);


		builder.setView(contentView);

		builder.setCancelable(false);
		this.dialog = builder.create();
		dialog.setOnDismissListener(new DialogDismissListener(this));
		dialog.show();

		// getButton only returns the buttons once the dialog has been shown, so this must follow
		// dialog.show().
		backButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		backButton.setOnClickListener(new BackButtonListener());
		okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

		if (positiveListener != null) {
			okButton.setOnClickListener(positiveListener);
		}
		// A file as start item opens its containing folder; finishOnError makes a failed first
		// load close the dialog.
		openItem(atItem.isFile() ? atItem.getParent() : atItem, true);
	}

	private void setupPreselect(E atItem) {
		final E[] myInternalStorages = atItem == null ? null : atItem.getStorageRoots(activity, writeType);
		// The spinner is hidden unless there are at least two storage roots to switch between.
		if (myInternalStorages == null || myInternalStorages.length <= 1) {
			preselectSpinner.setVisibility(View.GONE);
			return;
		}

		preselectSpinner.setVisibility(View.VISIBLE);

		preselectSpinner.setOnTouchListener(new FileItemTouchListener(this, myInternalStorages));
		breadcrumb.setOnClickListener(new FileItemClickListener(this, myInternalStorages));
	}

	private void updateHeader() {
		if (writeType == WRITE_TYPE.READ_WRITE) {
			// In READ mode the add-folder button keeps whatever visibility the layout gives it.
			addFolderButton.setVisibility(currentItem.canSelect() ? View.VISIBLE : View.GONE);
		}
		if (TextUtils.isEmpty(currentItem.getPath())) {
			breadcrumb.setVisibility(View.GONE);
		} else {
			breadcrumb.setVisibility(View.VISIBLE);
			breadcrumb.setText(currentItem.getPath());
		}
	}

	private void showDirectory(E file, List<E> files, int scrollPosition) {
		currentItem = file;
		history.push(file);
		historyLists.push(files);
		updateHeader();
		updateBackButton();
		List<FileItem> c = null;
		// Entries are copied into a List<FileItem> for the adapter; a null list passes null to the
		// adapter.
		if (files != null) {
			c = new ArrayList<FileItem>(files.size());
			for (E item : files) {
				c.add(item);
			}
		}

		adapter.setItems(c);
		listView.setSelection(scrollPosition);
	}

	private void selectItem(E currentItem) {
		// In write mode a folder that is not writable needs confirmation through
		// ConfirmSelectionListener before it is returned.
		if (writeType == WRITE_TYPE.READ_WRITE && !currentItem.isWritable()) {
			DialogFactory.createConfirmDialog(activity, R.string.dialog_choose_folder_no_write_premission_title, R.string.dialog_choose_folder_no_write_premission_message, new ConfirmSelectionListener(this, currentItem), null);
		} else {
			listener.onSelected(currentItem);
			dialog.dismiss();
		}
	}

	private void updateBackButton() {
		backButton.setVisibility(currentItem.getParent() == null ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onFatalError(Exception e) {
		loadingPanel.hide();
		log.error("Directory could not be loaded", e);
		DialogFactory.showErrorDialog(activity, e, new DismissFinishListener(this));
	}

	final void navigateTo(final E file) {
		openItem(file, false);
	}

	private void openItem(final E file, boolean finishOnError) {
		if (file == null) {
			return;
		}

		if (file.isDirectory()) {
			// The first load reports to ListingResultListener; later navigation reports to this
			// dialog directly.
			ListingCallback callback = finishOnError ? new ListingResultListener(this) : this;
			try {
				// A true result means the children arrive later, as with WebdavFile, so buttons
				// are disabled and the loading panel shown until onLoaded or an error hides it;
				// LocalFile and VirtualFolder have already called back and return false.
				if (file.loadChildren(callback)) {
					setButtonsEnabled(false);
					loadingPanel.showLoading();
				}
			} catch (Exception e) {
				onFatalError(e);
				if (finishOnError) {
					dialog.dismiss();
				}
			}
		} else {
			listener.onSelected(file);
			dialog.dismiss();
		}
	}

	void chooseRoot(E[] files) {
		DialogFactory.showStorageChooserDialog(activity, files, new FileSelectionClickListener(this, files));
	}

	void setButtonsEnabled(boolean enable) {
		backButton.setEnabled(enable);
		okButton.setEnabled(enable);
	}

	@Override
	public void onLoaded(E file, List<E> files) {
		loadingPanel.hide();
		setButtonsEnabled(true);

		// Entries are filtered with FileEntryFilter, copied to a new list and sorted with
		// FileEntryComparator before display.
		ArrayList<E> filteredSupportedFiles = Lists.newArrayList(com.google.common.collect.Collections2.filter(files, new FileEntryFilter(this)));
		Collections.sort(filteredSupportedFiles, new FileEntryComparator());

		// Saves the row shown in the folder being left so goUp can return to it; a newly loaded
		// folder always opens at the top.
		scrollPositions.push(listView.getFirstVisiblePosition());

		showDirectory(file, filteredSupportedFiles, 0);
	}

	@Override
	public void onError(Exception e) {
		loadingPanel.hide();
		log.error("Directory could not be loaded", e);
		DialogFactory.showErrorDialog(activity, e, new DismissCloseListener(this));
	}

	private void goUp() {
		// Example with history [A, B] and B on screen: both stacks pop B, then pop A, and
		// showDirectory pushes A again, leaving [A] and restoring the row saved when B was loaded.
		if (history.size() > 1) {
			history.pop();
			historyLists.pop();
			showDirectory(history.pop(), historyLists.pop(), scrollPositions.pop());
			log.debug("Got files from stack.");
		} else {
			// With one folder or none in history, the stacks are reset and the parent is loaded
			// fresh through navigateTo; a folder without parent closes the dialog.
			scrollPositions.clear();
			history.clear();
			historyLists.clear();
			if (currentItem.getParent() != null) {
				navigateTo(currentItem.getParent());
			} else {
				dialog.dismiss();
			}
		}
	}

	class AddFolderListener implements View.OnClickListener {
		/**
		 * Exposes the outer dialog to PathInputListener, which receives this listener.
		 */
		final FileChooseDialog<E> dialog = FileChooseDialog.this;

		private AddFolderListener() {
		}

		@Override
		public void onClick(View v) {
			DialogFactory.showFolderCreateDialog(activity, null, new PathInputListener(this));
		}
	}

	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
			final E fileItem = (E) adapterView.getAdapter().getItem(i);
			if (fileItem.isFile()) {
				selectItem(fileItem);
			} else if (fileItem.isDirectory()) {
				navigateTo(fileItem);
			}
		}
	}

	private class OkButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			selectItem(currentItem);
		}
	}


	private class BackButtonListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			goUp();
		}
	}

	public enum LIST_TYPE {
		DIRECTORY,
		FILE,
		BOTH
	}

	public enum WRITE_TYPE {
		READ,
		READ_WRITE
	}

	public interface SelectionListener<E extends FileItem<E>> {

		void onSelected(E file);

		void onBack();
	}

}
