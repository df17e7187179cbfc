/*
 * Searches a tree of file items depth-first for supported files and returns them sorted with
 * SortKeyComparator. Each newly found file updates the loading panel with the running count.
 * Cancellation is checked at every node, so a cancelled search returns the files found so far,
 * still sorted.
 */
package tk.beldavio.ical.tasks;

import android.support.v4.app.Fragment;
import android.text.Spanned;

import java.util.Collections;

import java.util.ArrayList;
import java.util.List;

import tk.beldavio.android.deprecatedutils.views.LoadingPanelView;
import tk.beldavio.ical.tools.HtmlText;
import tk.beldavio.ical.tools.dialog.FileItem;
import tk.beldavio.ical.tools.dialog.SortKeyComparator;
import tk.beldavio.icalimportexport.R;

public class SdCardSearchTask<E extends FileItem<E>> extends BaseProgressTask<E, List<E>> {

    public SdCardSearchTask(final Fragment fragment, final LoadingPanelView loadingPanelView) {
        super(fragment, loadingPanelView);
    }

    private void publishProgress(final int progress) {
        setLoadingSpanned(progressMessage(progress));
    }

    public List<E> findMatches(E mockFile) {

        final List<E> files = new ArrayList<E>();

        collectRecursive(mockFile, files);
        Collections.sort(files, new SortKeyComparator());

        return files;
    }

    @Override
    protected synchronized List<E> doInBackground(E rootFile) {
        return findMatches(rootFile);
    }

    /**
     * contains depends on the file items' equals and scans the list linearly, so a file reached by
     * more than one path is kept once. A directory whose listChildren returns null is skipped.
     */
    private void collectRecursive(final E currentFile, final List<E> files) {
        if (!canContinue()) {
            return;
        }

        if (currentFile.isFile()) {
            if (currentFile.isSupportedFile() && !files.contains(currentFile)) {
                files.add(currentFile);
                publishProgress(files.size());
            }
        } else {
            final List<E> children = currentFile.listChildren();

            if ((children != null) && canContinue()) {
                for (final FileItem child : children) {
                    collectRecursive((E) child, files);
                }
            }
        }
    }

    private Spanned progressMessage(final int progress) {
        return HtmlText.fromHtml(getContext().getString(R.string.task_search_sdcard, progress));
    }
}
