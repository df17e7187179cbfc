/*
 * Stands for one path on a WebDAV server reached through a Sardine client: baseUrl holds scheme,
 * host and optional port, path holds the server path, and each request encodes their
 * concatenation. Nodes made from a listing carry a DavResource; those made from a URL or by
 * getParent have none and count as directories. Listing and folder creation run as background
 * tasks, so loadChildren and createFolder return true to tell the dialog that results come later.
 */
package tk.beldavio.ical.tools.dialog;

import android.app.Activity;
import android.text.TextUtils;

import app.dav.DavResource;
import de.ralrenor.sardine.impl.SardineException;
import de.ralrenor.sardine.impl.SardineImpl;
import lombok.SneakyThrows;
import tk.beldavio.ical.Constants;
import tk.beldavio.ical.tools.encoding.PathEncoder;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class WebdavFile extends FileItem<WebdavFile> {

	private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.tools.dialog.WebdavFileWrapper");
	SardineImpl sardine;
	String path;
	private DavResource resource;
	private Activity activity;
	String baseUrl;

	private WebdavFile(Activity activity, SardineImpl sardine, DavResource resource, String baseUrl) {
		this.resource = resource;
		this.path = resource.getHref();
		this.sardine = sardine;
		this.activity = activity;
		this.baseUrl = baseUrl;
	}

	private String findParentPath() {
		// Example: "/dav/cal/" loses its trailing slash, the last "/" is at index 4, giving
		// "/dav/"; "/" or an empty path has no slash left and gives null.
		String localUrl = path;
		if (localUrl.endsWith("/")) {
			localUrl = localUrl.substring(0, localUrl.length() - 1);
		}
		int index = localUrl.lastIndexOf('/');
		if (index == -1) {
			return null;
		}
		return localUrl.substring(0, index) + "/";
	}

	public WebdavFile(Activity activity, SardineImpl sardine, URL url) {
		this.baseUrl = url.getProtocol() + "://" + url.getHost();
		if (url.getPort() != -1) {
			baseUrl += ":" + url.getPort();
		}
		this.path = url.getPath();

		this.sardine = sardine;
		this.activity = activity;
	}

	protected WebdavFile(Activity activity, SardineImpl sardine, String startPath, String baseUrl) {
		this.baseUrl = baseUrl;
		this.path = startPath;
		this.sardine = sardine;
		this.activity = activity;
	}


	/**
	 * Trailing slashes are normalised, so "/dav" and "/dav/" count as the same entry. When this node
	 * has a resource, a mismatch between resource.isDirectory() and isDirectory() also counts as
	 * different.
	 */
	private boolean isDifferentFrom(DavResource resource) {
		if (this.resource != null && resource.isDirectory() != isDirectory()) {
			return true;
		}
		String href1 = resource.getHref();
		String href2 = getPath();

		if (!href1.endsWith("/")) {
			href1 = href1 + "/";
		}

		if (!href2.endsWith("/")) {
			href2 = href2 + "/";
		}

		return !TextUtils.equals(href1, href2);
	}

	@Override
	public boolean delete() {
		try {
			sardine.delete(PathEncoder.encode(baseUrl + path));
		} catch (URISyntaxException e) {
			// intentionally left blank
		}
		return true;
	}

	@Override
	public String getPath() {
		// An empty path is reported as the server root "/".
		return TextUtils.isEmpty(path) ? "/" : path;
	}

	@Override
	public long getLastModified() {
		if (resource.getModifiedDate() != null) {
			return resource.getModifiedDate().getTime();
		}
		return 0;
	}

	@Override
	public long getSize() {
		return resource.getContentLength();
	}

	@Override
	public String getName() {
		return resource.getName();
	}

	@Override
	public boolean isDirectory() {
		// With no resource the node is taken to be a folder.
		return resource == null || resource.isDirectory();
	}

	@Override
	public boolean isFile() {
		return !isDirectory();
	}

	@Override
	public boolean isSupportedFile() {
		if (resource == null) {
			// Without a resource isDirectory is true, so this is false.
			return !isDirectory();
		}
		return !isDirectory() && Constants.isCalendarFile(resource.getName());
	}

	@Override
	public boolean loadChildren(ListingCallback<WebdavFile> callback) {
		new ListChildrenTask(this, activity, callback).execute();
		return true;
	}

	@Override
	public boolean createFolder(String name, ListingCallback<WebdavFile> callback) {
		new CreateFolderTask(this, activity, name, callback).execute();
		return true;
	}


	@Override
	public WebdavFile getParent() {
		log.debug("Retrieving parent of: {}", path);
		String parentUrl = findParentPath();
		if (parentUrl == null) {
			return null;
		}
		return new WebdavFile(activity, sardine, parentUrl, baseUrl);
	}

	@Override
	@SneakyThrows
	public List<WebdavFile> listChildren() {
		log.debug("Browsing: {}{}", baseUrl, path);
		List<WebdavFile> resources = new ArrayList<WebdavFile>();
		List<DavResource> childList = null;
		boolean possibleNoWebdavSupport = false;
		try {
			// A WebDAV listing normally includes the requested collection itself; isDifferentFrom
			// drops that entry.
			childList = sardine.list(PathEncoder.encode(baseUrl + path));
		} catch (IOException e) {
			// A 404 is not a failure here but a hint that the path may name a file; other
			// IOExceptions are rethrown, which @SneakyThrows allows without a throws clause.
			if (e instanceof SardineException && ((SardineException) e).getStatusCode() == 404) {
				possibleNoWebdavSupport = true;
			} else {
				throw e;
			}
		}

		if (childList != null) {
			for (DavResource resource : childList) {
				if (isDifferentFrom(resource)) {
					resources.add(new WebdavFile(activity, sardine, resource, baseUrl));
				} else if (!resource.isDirectory()) {
					possibleNoWebdavSupport = true;
				}
			}
		}
		// the path seems to point at a file, so browse its parent instead
		if (resources.size() == 0 && possibleNoWebdavSupport) {
			String parentUrl = findParentPath();
			if (parentUrl != null) {
				// This node now takes the parent path, and the recursion stops once findParentPath
				// returns null. Example: "/dav/cal.ics" listing only itself is re-listed as
				// "/dav/".
				path = parentUrl;
				resources = listChildren();
			}
		}
		return resources;
	}

	@Override
	public boolean canSelect() {
		// Any WebDAV node can be chosen and offers the add-folder button in write mode.
		return true;
	}

	@Override
	public boolean isReadable() {
		return true;
	}

	@Override
	public boolean isWritable() {
		return true;
	}
}
