/*
 * Wraps a location held either as a java.net.URL or as an Android Uri, with exactly one of them
 * set by the constructor used. Each accessor asks the URL when present and otherwise the Uri.
 * Because Uri is not serializable, it travels through custom writeObject/readObject hooks as its
 * string form. Identity, hashing and the path helpers all work on the string form.
 */
package tk.beldavio.ical.inputAdapters;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class Resource implements Serializable
{

    private URL url;
    /**
     * Transient because Uri is not serializable; writeObject and readObject carry it as a string
     * instead.
     */
    private transient Uri uri;

    public Resource(URL url)
    {
        this.url = url;
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
        // Must read exactly what writeObject wrote after the default fields; a null string leaves
        // uri null, as it is for URL-backed resources.
        String uriString = (String) stream.readObject();
        if(uriString != null)
        {
            this.uri = Uri.parse(uriString);
        }

    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.defaultWriteObject();
        stream.writeObject(this.uri != null ? this.uri.toString() : null);
    }

    public String getHost()
    {
        if(this.url != null)
        {
            return this.url.getHost();
        }
        else
        {
            return this.uri.getHost();
        }
    }

    public String getFileName()
    {
        String fullPath = this.toString();
        if(TextUtils.isEmpty(fullPath))
        {
            return fullPath;
        }
        return fullPath.substring(fullPath.lastIndexOf('/')+1);
    }

    public String getPath()
    {
        if(this.url != null)
        {
            return this.url.getPath();
        }
        else
        {
            return this.uri.getPath();
        }
    }

    public String getParentPath()
    {
        String fullPath = this.toString();
        if(TextUtils.isEmpty(fullPath))
        {
            return null;
        }

        if(fullPath.startsWith("file://"))
        {
            fullPath = fullPath.replaceFirst("file://","/");
        }

        int lastPathIdx = fullPath.lastIndexOf('/');
        if(lastPathIdx == -1)
        {
            return fullPath + "/";
        }
        return fullPath.substring(0,lastPathIdx);
    }

    public String getDirectoryPath()
    {
        String path;
        if(this.url != null)
        {
            path = this.url.getPath();
        }
        else
        {
            path = this.uri.getPath();
        }
        if(TextUtils.isEmpty(path))
        {
            return "/";
        }
        int lastPathIdx = path.lastIndexOf('/');
        if(lastPathIdx > -1 )
        {
            // Keeps the trailing slash, unlike getParentPath, so "/dir/a.ics" becomes "/dir/".
            path = path.substring(0,lastPathIdx+1);
        }
        return path;
    }

    @Override
    public boolean equals(Object o)
    {
        if(o == null)
        {
            return false;
        }
        // Compares string forms only, so a URL-backed and a Uri-backed resource with the same text
        // are equal. hashCode hashes the same string so equal resources hash alike.
        return o.toString().equals(this.toString());
    }

    @Override
    public int hashCode()
    {
        return this.toString().hashCode();
    }

    public int getPort()
    {
        if(this.url != null)
        {
            return this.url.getPort();
        }
        else
        {
            return this.uri.getPort();
        }
    }

    public String getScheme()
    {
        if(this.url != null)
        {
            return this.url.getProtocol();
        }
        else
        {
            return this.uri.getScheme();
        }
    }

    public Uri getUri()
    {
        return this.uri;
    }

    public URL getUrl()
    {
        return this.url;
    }

    public URL toUrl() throws MalformedURLException {
        // A Uri-backed resource is converted on demand, which throws MalformedURLException for
        // schemes that java.net.URL cannot handle.
        return this.url == null ? new URL(uri.toString()) : this.url;
    }

    public String getExternalForm()
    {
        if(this.url != null)
        {
            return this.url.toExternalForm();
        }
        else
        {
            return this.uri.toString();
        }
    }

    /**
     * Gets an URL as string
     *
     * @return URL as String
     */
    @Override
    public String toString()
    {
        if(this.url != null)
        {
            return this.url.toString();
        }
        else
        {
            return this.uri.toString();
        }
    }


    public Resource(Uri uri)
    {
        this.uri = uri;
    }

    /**
     * Only the form, URL or Uri, is taken from this resource. sub must be a complete location,
     * since it is not combined with the current one.
     */
    public Resource resolve(String sub) throws MalformedURLException {
        if(this.url != null)
        {
            return new Resource(new URL(sub));
        }
        else
        {
            return new Resource(Uri.parse(sub));
        }
    }
}
