package tk.beldavio.ical.inputAdapters;

import android.text.TextUtils;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import tk.beldavio.ical.Constants;
import tk.beldavio.ical.model.models.AndroidCalendar;

/**
 * Base adapter holding a single Resource; its type is always FILE unless a subclass overrides
 * getType().
 */
public abstract class BasicInputAdapter implements Serializable
{
    private final static long serialVersionUID = 5501989957856563922L;

    private Resource url;

    public BasicInputAdapter(Resource url)
    {
        this.url = url;
    }

    private String toMaskedString()
    {
        final char[] urlChars = this.url.toString().toCharArray();
        final StringBuilder stringBuilder = new StringBuilder();
        // Mask every even-indexed character after the first nine characters.
        for (int i = 0; i < urlChars.length; i++)
        {
            if (i < 9 || i % 2 != 0)
            {
                stringBuilder.append(urlChars[i]);
            }
            else
            {
                stringBuilder.append("*");
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Set url as string
     */
    public void setUrl(String url) throws MalformedURLException
    {
        this.url = new Resource(new URL("file://mnt/" + url));
    }

    public CredentialInputAdapter.TYPE getType()
    {
        return CredentialInputAdapter.TYPE.FILE;
    }

    /**
     * Return URL
     */
    public Resource getUrl()
    {
        return url;
    }

    public String toConfigString()
    {
        return this.url.toString();
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Exact class match, so a subclass instance never equals a plain BasicInputAdapter.
        if (this.getClass() != obj.getClass())
        {
            return false;
        }
        BasicInputAdapter other = (BasicInputAdapter) obj;

        if (this.url == null)
        {
            if (other.url != null)
            {
                return false;
            }
        }
        else if (!this.url.equals(other.url))
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;

        result = prime * result + ((this.url == null) ? 0 : this.url.hashCode());
        return result;
    }

    @Override
    public String toString()
    {
        return String.format("TYPE: %s, URL: %s", this.getType(), this.toMaskedString());
    }

    /**
     * Create a filename to save the corresponding iCalendar file with. Considers timestamp and possible calendar
     * names.
     *
     * @param calendar Calendar to build filename for
     * @return filename
     */
    public static String buildFileName(AndroidCalendar calendar)
    {
        // build filename. We consider the calendar name as primary source, the display name
        // as secondary source.
        String CalendarName = "";
        // Name wins over display name. If both are empty, the result is only the timestamp plus
        // ".ics".
        if (!TextUtils.isEmpty(calendar.getName()))
        {
            CalendarName = "_" + calendar.getName();
        }
        else if (!TextUtils.isEmpty(calendar.getDisplayName()))
        {
            CalendarName = "_" + calendar.getDisplayName();
        }
        // Gives "<timestamp>_<name>.ics". It uses the current time, so two calls can give
        // different names.
        return Constants.fileTimestampFormat.format(new Date()) + CalendarName + ".ics";
    }

    /**
     * Replaces [autotimestamp] in this input adaptor's URL with a timestamp and a calendar name.
     *
     * @param calendar Calendar to build the URL for, or null.
     *
     * @return either the URL or if no calendar was provided, the url as is.
     *
     * @throws MalformedURLException In case of an erroneous URL
     */
    protected Resource resolveUrl(AndroidCalendar calendar) throws MalformedURLException
    {
        // Without a calendar the placeholder stays in the URL unreplaced.
        if (calendar == null)
        {
            return url;
        }
        String urlString = this.url.toString();
        // Only acts when the URL ends with the placeholder. replace() then substitutes every
        // occurrence.
        if (urlString.endsWith("[autotimestamp]"))
        {
            String newFileName = buildFileName(calendar);
            urlString = urlString.replace("[autotimestamp]", newFileName);
        }
        // The result keeps the same backing as this URL (URL or Uri); the stored url itself is
        // unchanged.
        return url.resolve(urlString);
    }

    /**
     * Provides direct access to this adapters url.
     *
     * @return The url as it's set. It is thus unresolved.
     */
    public Resource getResource()
    {
        return url;
    }
}
