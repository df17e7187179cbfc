/*
 * The constructor picks the resource: with a URL, the _with_url string is formatted with that URL;
 * without one, the plain error_parsing_website string is used.
 */
package tk.beldavio.ical.exceptions;

import android.text.TextUtils;

import tk.beldavio.icalimportexport.R;

public class ParsingWebsiteException extends ResourceException {

    private String url;

    public ParsingWebsiteException(String url, Exception e) {
        super(R.string.error_parsing_website_with_url, e);
        this.url = url;
    }

    public ParsingWebsiteException(Exception e) {
        super(R.string.error_parsing_website, e);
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
