/*
 * FTP selection listener that prefixes the chosen entry's path with the resource host, and
 * disconnects its starting wrapper when the user backs out.
 */
package tk.beldavio.ical.tools.dialog;

import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.views.io.InternetFavoriteView;

class ResourceChooseListener implements FileChooseDialog.SelectionListener<FtpFileWrapper> {
    final Resource resource;
    final InternetFavoriteView view;
    final FtpFileWrapper tmpEntry;

    ResourceChooseListener(Resource resource, InternetFavoriteView view, FtpFileWrapper tmpEntry) {
        this.resource = resource;
        this.view = view;
        this.tmpEntry = tmpEntry;
    }

    @Override
    public void onSelected(FtpFileWrapper entry) {
        // A port of -1 leaves the port out, giving "host" plus the path; port 2121 gives
        // "host:2121" plus the path.
        final String url = resource.getPort() == -1 ? resource.getHost() : resource.getHost() + ":" + resource.getPort();
        FileChooserLauncher.updateInputUrl(view, url + entry.getPath(), entry);
    }

    @Override
    public void onBack() {
        {
            // tmpEntry is null when the listener is built by ResourceListingTask, and then backing
            // out skips the disconnect.
            if (tmpEntry != null) {
                tmpEntry.disconnect();
            }
        }
    }
}
