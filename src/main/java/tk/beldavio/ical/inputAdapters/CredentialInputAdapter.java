/*
 * Holds one saved import/export target: a location plus optional login, type, profile name,
 * compression flag, encryption password and backup-rotation setting. When no type is given, the
 * constructor infers one from the location's scheme. getConnectionHandle turns the adapter into
 * the matching connection handle, resolving a timestamped file name for a calendar on first use,
 * and caches that handle. toConfigString flattens the settings into one delimited line, and
 * equals/hashCode compare the parts that identify a target.
 */
package tk.beldavio.ical.inputAdapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

import tk.beldavio.ical.inputAdapters.connectionhandles.ConnectionHandle;
import tk.beldavio.ical.inputAdapters.connectionhandles.CredentialConnectionHandle;
import tk.beldavio.ical.inputAdapters.connectionhandles.DocumentConnectionHandle;
import tk.beldavio.ical.inputAdapters.connectionhandles.DocumentProviderConnectionHandle;
import tk.beldavio.ical.inputAdapters.connectionhandles.FileConnectionHandle;
import tk.beldavio.ical.inputAdapters.connectionhandles.FtpConnectionHandle;
import tk.beldavio.ical.inputAdapters.connectionhandles.SardineConnectionHandle;
import tk.beldavio.ical.inputAdapters.connectionhandles.WebdavConnectionHandle;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.BackupRetentionPolicy;
import tk.beldavio.icalimportexport.R;

public class CredentialInputAdapter extends BasicInputAdapter implements Serializable
{
    private final static long serialVersionUID = -7392159631490583785L;

    /**
     * Each constant carries a label string and an icon. toConfigString stores ordinal(), so
     * reordering or inserting constants changes what saved config lines mean.
     */
    public static enum TYPE
    {
        FILE(R.string.view_favorite_internet_protocol_sdcard, R.drawable.icon_file),
        FTP(R.string.view_favorite_internet_protocol_ftp, R.drawable.icon_ftp),
        WEB(R.string.view_favorite_internet_protocol_web, R.drawable.icon_web),
        WEBDAV(R.string.view_favorite_internet_protocol_webdav, R.drawable.icon_webdav),
        EMAIL(R.string.view_favorite_internet_protocol_email, R.drawable.icon_email),
        DOCUMENT(R.string.view_favorite_internet_protocol_document,R.drawable.icon_document),
        DOCUMENT_SAVE(R.string.view_favorite_internet_protocol_document_save, R.drawable.icon_document);

        private int textRes;
        private int drawableRes;

        private TYPE(int textRess, int drawableRes)
        {
            this.textRes = textRess;
            this.drawableRes = drawableRes;
        }


        public int getDrawableRes()
        {
            return drawableRes;
        }

        public int getTextRes()
        {
            return textRes;
        }

        public boolean isNetworkType()
        {
            // True only for FTP, WEB and WEBDAV.
            return this != FILE && this != DOCUMENT && this != DOCUMENT_SAVE && this != EMAIL;
        }
    }

    private String emailFile;
    private String emailUri;
    /**
     * Not serialized, so a deserialized adapter starts with no handle and builds a new one on its
     * next getConnectionHandle call.
     */
    private transient ConnectionHandle connectionHandle;

    private String username;
    private String password;
    private TYPE type;
    private boolean compressionEnabled;
    private String profileName;

    private String encryptionPwd;

    private String fileRoller;

    public CredentialInputAdapter(Resource url, String username, String password, TYPE type)
    {
        this(url, username, password, type, null, false, null, null);
    }

    public static CredentialInputAdapter fromUri(Uri uri)
    {
        String uriString = uri.toString();
        uriString = uriString.replaceFirst("file://", "file:/");
        try
        {
            return new CredentialInputAdapter(new Resource(new URL(uriString)), null, null, null);
        }
        catch (Exception e)
        {
            return new CredentialInputAdapter(new Resource(uri), null, null, null);
        }
    }

    public CredentialInputAdapter(Resource url, String username, String password, TYPE type,
                                  String profileName, boolean compressionEnabled,
                                  String encryptionPassword, String fileRoller)
    {
        super(url);
        this.username = username;
        this.password = password;
        this.profileName = profileName;
        this.type = type;
        this.compressionEnabled = compressionEnabled;
        this.encryptionPwd = encryptionPassword;
        this.fileRoller = fileRoller;

        // Only a null type triggers detection; an explicit type is kept even if it does not match
        // the scheme.
        if (type == null)
        {
            detectType();
        }
    }

    private ConnectionHandle createConnectionHandle(
            Context context, AndroidCalendar calendar) throws MalformedURLException
    {
        // Resolved before choosing a handle, so every handle gets the timestamped location when a
        // calendar is given. With a null calendar it gets the stored location.
        Resource url = resolveUrl(calendar);

        // hasCredentials reads the raw fields, so a null or empty username and password both count
        // as absent.
        if (this.hasCredentials())
        {

            if (this.type == TYPE.FTP)
            {
                return new FtpConnectionHandle(context, url, this.username, this.password);
            }
            else if (this.type == TYPE.WEB)
            {
                return new SardineConnectionHandle(context, url, this.username, this.password);
            }
            else if (this.type == TYPE.WEBDAV)
            {
                return new WebdavConnectionHandle(context, url, this.username, this.password);
            }
        }
        if (this.type == TYPE.FTP)
        {
            // Without credentials FTP gets null login values, while WEB and WEBDAV below still
            // receive the raw, possibly null or empty, fields.
            return new FtpConnectionHandle(context, url, null, null);
        }
        else if (this.type == TYPE.WEB)
        {
            return new SardineConnectionHandle(context, url, this.username, this.password);
        }
        else if (this.type == TYPE.WEBDAV)
        {
            return new WebdavConnectionHandle(context, url, this.username, this.password);
        }
        else if (this.type == TYPE.FILE)
        {
            return new FileConnectionHandle(url);
        }
        else if (this.type == TYPE.EMAIL)
        {
            // The email handle receives this adapter itself rather than just the login values.
            return new CredentialConnectionHandle(this, url);
        }
        else if (this.type == TYPE.DOCUMENT)
        {
            return new DocumentConnectionHandle(url);
        }
        else if (this.type == TYPE.DOCUMENT_SAVE)
        {
            return new DocumentProviderConnectionHandle(url);
        }
        return null;
    }

    @SuppressLint("DefaultLocale")
    private void detectType()
    {
        // Prefix matching maps "https" to WEB and "ftps" to FTP. WEBDAV, EMAIL and DOCUMENT_SAVE
        // are never detected and must be passed explicitly.
        final String scheme = getUrl().getScheme().toLowerCase();
        if (scheme.startsWith("http"))
        {
            this.type = TYPE.WEB;
        }
        else if (scheme.startsWith("ftp"))
        {
            this.type = TYPE.FTP;
        }
        else if (scheme.startsWith("content"))
        {
            this.type = TYPE.DOCUMENT;
        }
        else
        {
            this.type = TYPE.FILE;
        }
    }

    private String getFileRoller()
    {
        // Maps null to "" so the config line never contains the text "null" in this slot.
        return !TextUtils.isEmpty(fileRoller) ? fileRoller : "";
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toConfigString()
    {
        // @formatter:OFF
        return String.format("%s%s|%s|%s|%s|%s|%d|%s|%s|%s|%d|%s|%s|%s|%s|", super.toConfigString(),
                ">;<", this.getUsername(), ">;<", this.getPassword(), ">;<",
                this.type.ordinal(), ">;<", this.getProfileName(), ">;<",
                this.isCompressionEnabled() ? 1 : 0, ">;<", this.getEncryptionPassword(),
                ">;<", this.getFileRoller());
        // @formatter:ON
    }

    public File getEmailFile()
    {
        // Call only after setEmailSource, or when hasEmail() is true, since emailFile starts out
        // null.
        return new File(this.emailFile);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!super.equals(obj))
        {
            return false;
        }
        // Requires the exact class, so subclasses never compare equal to a CredentialInputAdapter.
        if (CredentialInputAdapter.class != obj.getClass())
        {
            return false;
        }
        CredentialInputAdapter other = (CredentialInputAdapter) obj;
        // getPassword and getUsername never return null, so a null field and an empty one compare
        // equal. Profile name and encryption password are not part of equality.
        if (this.getPassword() == null)
        {
            if (other.getPassword() != null)
            {
                return false;
            }
        }
        else if (!this.getPassword().equals(other.getPassword()))
        {
            return false;
        }
        if (this.type != other.type)
        {
            return false;
        }
        if (this.getUsername() == null)
        {
            if (other.getUsername() != null)
            {
                return false;
            }
        }
        else if (!this.getUsername().equals(other.getUsername()))
        {
            return false;
        }

        if (this.isCompressionEnabled())
        {
            if (!other.isCompressionEnabled())
            {
                return false;
            }
        }
        else if (!this.isCompressionEnabled() == other.isCompressionEnabled())
        {
            return false;
        }


        // A null or empty roller equals an empty or null roller on the other side.
        if (TextUtils.isEmpty(this.fileRoller))
        {
            if (!TextUtils.isEmpty(other.fileRoller))
            {
                return false;
            }
        }
        else if (!this.fileRoller.equals(other.fileRoller))
        {
            return false;
        }

        return true;
    }

    public String getLoginName()
    {
        return this.getUsername();
    }

    public String getPasswordText()
    {
        return this.getPassword();
    }

    public String getPassword()
    {
        return TextUtils.isEmpty(this.password) ? "" : this.password;
    }

    public Uri getEmailUri()
    {
        // Like getEmailFile, this needs setEmailSource to have run first.
        return Uri.parse(this.emailUri);
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = super.hashCode();
        // Uses only fields that equals also compares, so equal adapters always produce equal
        // hashes.
        result = prime * result + ((this.getPassword() == null) ? 0 : this.getPassword().hashCode());
        result = prime * result + ((this.type == null) ? 0 : this.type.hashCode());
        result = prime * result + ((this.getUsername() == null) ? 0 : this.getUsername().hashCode());
        return result;
    }

    public String getEncryptionPassword()
    {
        return TextUtils.isEmpty(encryptionPwd) ? "" : encryptionPwd;
    }

    public BackupRetentionPolicy getFileRollerSettings()
    {
        // Passes the raw string, which may be null, "" or "default" as set by
        // setFileRollerEnabled.
        return BackupRetentionPolicy.create(fileRoller);
    }

    public String getProfileName()
    {
        return TextUtils.isEmpty(profileName) ? "" : profileName;
    }

    public String getUsername()
    {
        return TextUtils.isEmpty(this.username) ? "" : this.username;
    }

    public boolean hasCredentials()
    {
        return !TextUtils.isEmpty(this.password) || !TextUtils.isEmpty(this.username);
    }

    public boolean hasEmail()
    {
        return this.emailFile != null && this.emailUri != null;
    }

    public boolean hasFileRoller()
    {
        return !TextUtils.isEmpty(this.fileRoller);
    }

    public boolean isCompressionEnabled()
    {
        return this.compressionEnabled;
    }

    public void setEmailSource(File emailFile, Uri emailUri)
    {
        this.emailFile = emailFile.getPath();
        this.emailUri = emailUri.toString();
    }

    /**
     * Return {@link ConnectionHandle} for this URL
     *
     * @param context  {@link Context}
     * @param calendar Android Calendar this connection is linked to. Can be null.
     *
     * @return {@link ConnectionHandle}
     *
     * @throws MalformedURLException MalformedUrlException
     */
    public ConnectionHandle getConnectionHandle(Context context, AndroidCalendar calendar)
            throws MalformedURLException
    {
        // Built once. Later calls return the cached handle even if a different calendar or context
        // is passed, so the first call fixes the resolved location.
        if (this.connectionHandle == null)
        {
            this.connectionHandle = this.createConnectionHandle(context, calendar);
            // Compression is applied only when the handle is built; calling setCompressionEnabled
            // afterwards does not affect a handle that is already cached.
            this.connectionHandle.setGzipped(this.compressionEnabled);
        }
        return this.connectionHandle;
    }

    public void setCompressionEnabled(boolean compressionEnabled)
    {
        this.compressionEnabled = compressionEnabled;
    }

    public void setProfileName(String profileName)
    {
        this.profileName = profileName;
    }

    /**
     * Return TYPE
     *
     * @return TYPE
     */
    @Override
    public TYPE getType()
    {
        return this.type;
    }

    public void setFileRollerEnabled(boolean enable)
    {
        // "default" makes hasFileRoller true and "" makes it false; both are written as-is into
        // the config line.
        fileRoller = enable ? "default": "";
    }
}
