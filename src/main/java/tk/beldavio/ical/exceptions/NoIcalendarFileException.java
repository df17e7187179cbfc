/*
 * The constructor picks the resource: with a URL, the _with_url string is formatted with that URL;
 * without one, the plain error_parsing_noicalendarfile string is used.
 */
package tk.beldavio.ical.exceptions;

import android.text.TextUtils;

import tk.beldavio.icalimportexport.R;

public class NoIcalendarFileException extends ResourceException {

    private String url;

    public NoIcalendarFileException(String url, Exception e) {
        super(R.string.error_parsing_noicalendarfile_with_url, e);
        this.url = url;
    }

    public NoIcalendarFileException(Exception e) {
        super(R.string.error_parsing_noicalendarfile, e);
    }


    @Override
    protected Object[] getStringParams() {
        // The URL fills the first two format arguments; a null or empty URL falls back to the base
        // class's empty array.
        if (!TextUtils.isEmpty(url)) {
            return new Object[]{url, url};
        }
        return super.getStringParams();
    }
}
