/*
 * WebDAV selection listener that writes the host, an optional port and the entry's path into the
 * view. The URL's scheme is not included, and backing out does nothing.
 */
package tk.beldavio.ical.tools.dialog;

import java.net.URL;

import tk.beldavio.ical.views.io.InternetFavoriteView;

class UrlChooseListener implements FileChooseDialog.SelectionListener<WebdavFile> {
    final URL url;
    final InternetFavoriteView view;

    UrlChooseListener(URL url, InternetFavoriteView view) {
        this.url = url;
        this.view = view;
    }

    @Override
    public void onSelected(WebdavFile entry) {
        // A port of -1 means the URL gave none, so only the host is used; otherwise "host:port"
        // comes before the path.
        final String host = url.getPort() == -1 ? url.getHost() : url.getHost() + ":" + url.getPort();
        FileChooserLauncher.updateInputUrl(view, host + entry.getPath(), entry);
    }

    @Override
    public void onBack() {

    }
}
