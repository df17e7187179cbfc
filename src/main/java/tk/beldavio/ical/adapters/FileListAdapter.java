/*
 * Shows file items in a sectioned list, grouped by parent path through sectionNameOf, with the
 * name and optional folder, size and modification-time lines. bindViewWithSection picks the icon
 * at the end of the name: the app icon for supported files, none for other files, and a folder
 * icon otherwise. Directories hide every detail line. The header view shows the parent path only
 * when the base class passes showSection as true.
 */
package tk.beldavio.ical.adapters;

import android.content.res.Resources;
import android.view.View;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import tk.beldavio.android.deprecatedutils.views.adapters.SectionAdapter;
import tk.beldavio.ical.Constants;
import tk.beldavio.ical.tools.dialog.FileItem;
import tk.beldavio.icalimportexport.R;

public class FileListAdapter extends SectionAdapter<FileItem, FileListAdapter.FileHolder> {

    /**
     * When true, each file row also shows the path of the folder that contains it.
     */
    private boolean showFolder = false;

    public FileListAdapter(List<FileItem> fileList, boolean showFolder) {
        // Defaults to section headers on.
        this(fileList, showFolder, true);
    }

    public FileListAdapter(List<FileItem> fileList, boolean showFolder, boolean section) {
        super(R.layout.list_item_small_file, section);
        setItems(fileList);
        this.showFolder = showFolder;
    }

    @Override
    public void initViewHolder(View view, FileHolder holder) {
        holder.filename = (TextView) view.findViewById(R.id.list_item_small_file_filename);
        holder.folder = (TextView) view.findViewById(R.id.list_item_small_file_folder);
        holder.size = (TextView) view.findViewById(R.id.list_item_small_file_size);
        holder.modified = (TextView) view.findViewById(R.id.list_item_small_file_modified);
        holder.header = (TextView) view.findViewById(R.id.list_item_file_list_header);
    }

    @Override
    public void bindViewWithSection(FileItem element, int position, FileHolder holder, boolean showSection) {
        Resources resources = holder.filename.getResources();
        holder.filename.setText(element.getName());

        // Checked first, so a supported file gets the app icon ahead of the plain-file case.
        if (element.isSupportedFile()) {
            holder.filename.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon, 0);
        } else if (element.isFile()) {
            holder.filename.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            holder.filename.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_folder_open_24dp, 0);
        }

        // Visibility is set in both branches so a reused row never keeps the state of the item it
        // showed before.
        if (element.isDirectory()) {
            holder.size.setVisibility(View.GONE);
            holder.modified.setVisibility(View.GONE);
            holder.folder.setVisibility(View.GONE);
        } else {

            if (showFolder) {
                holder.folder.setVisibility(View.VISIBLE);
                // Requires getParent() to be non-null for file rows whenever showFolder is set.
                holder.folder.setText(element.getParent().getPath());
            } else {
                holder.folder.setVisibility(View.GONE);
            }

            holder.size.setVisibility(View.VISIBLE);
            holder.modified.setVisibility(View.VISIBLE);

            // The last-modified value is read as epoch milliseconds and formatted with the shared
            // Constants.dateTimeFormat.
            holder.modified.setText(resources.getString(R.string.list_item_small_file_modified,
                    Constants.dateTimeFormat.format(new Date(element.getLastModified()))));

            long size = element.getSize();


            // Both comparisons are strict and use float division. For example, 1,572,864 bytes
            // shows as 1.5 MB, exactly 1,048,576 bytes shows as 1024.0 KB, 2048 bytes as 2.0 KB,
            // and exactly 1024 bytes stays in bytes.
            if (size > (1024 * 1024)) {
                holder.size.setText(resources.getString(R.string.list_item_small_file_size_mb, size / (1024f * 1024.f)));
            } else if (element.getSize() > 1024) {
                holder.size.setText(resources.getString(R.string.list_item_small_file_size_kb, size / 1024f));
            } else {
                holder.size.setText(resources.getString(R.string.list_item_small_file_size, size));
            }
        }

        // Hidden on rows without a section start, so a reused row does not keep an old header.
        holder.header.setVisibility(showSection ? View.VISIBLE : View.GONE);

        if (showSection)
            holder.header.setText(element.getParentPath());
    }

    @Override
    protected CharSequence sectionNameOf(FileItem element) {
        // Sections are keyed by the same parent-path text that the header displays.
        return element.getParentPath();
    }

    @Override
    public FileHolder createViewHolder() {
        return new FileHolder();
    }

    class FileHolder {
        private TextView filename;
        private TextView folder;
        private TextView header;
        private TextView size;
        private TextView modified;
    }
}
