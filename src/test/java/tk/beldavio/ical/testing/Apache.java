package tk.beldavio.ical.testing;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * HTTP and WebDAV test peer: Debian's apache2 in the foreground with its own config in a temp dir,
 * one user. /dav/ is WebDAV (mod_dav_fs) behind Basic auth, /digest/ the same behind Digest auth
 * (realm "dav"); a plain GET serves any file there, typed by mod_mime. {@link #file} is a path on
 * disk under the document root.
 */
public final class Apache extends Peer {
	private static final String MODULES = "/usr/lib/apache2/modules/";

	/** The server's self-signed certificate when it speaks https, else null. */
	public final X509Certificate certificate;

	public Apache(String user, String password) throws IOException {
		this(user, password, false);
	}

	/** With tls, the server speaks https only, with a self-signed certificate for 127.0.0.1. */
	public Apache(String user, String password, boolean tls) throws IOException {
		File pem = new File(dir, "server.pem");
		certificate = tls ? selfSigned(pem) : null;
		File www = folder("www");
		folder("www/dav");
		folder("www/digest");
		File lock = folder("lock");
		File basic = write("basic", user + ":{SHA}" + Base64.getEncoder().encodeToString(hash("SHA-1", password)) + "\n");
		File digest = write("digest", user + ":dav:" + String.format("%032x",
				new BigInteger(1, hash("MD5", user + ":dav:" + password))) + "\n");
		StringBuilder conf = new StringBuilder("ServerRoot " + dir + "\nListen 127.0.0.1:" + port + "\nServerName 127.0.0.1\n");
		for (String module : new String[] { "mpm_event", "authz_core", "authz_user", "authn_core", "authn_file",
				"auth_basic", "auth_digest", "dav", "dav_fs", "mime", "socache_shmcb", "ssl" }) {
			conf.append("LoadModule ").append(module).append("_module ").append(MODULES).append("mod_").append(module).append(".so\n");
		}
		if (tls) conf.append("SSLEngine on\nSSLCertificateFile ").append(pem).append("\n");
		conf.append("TypesConfig /etc/mime.types\nUser www-data\nGroup www-data\nPidFile ").append(dir).append("/httpd.pid\nErrorLog ").append(dir)
				.append("/error.log\nMutex file:").append(lock).append(" default\nDocumentRoot ").append(www)
				.append("\nDavLockDB ").append(lock).append("/davlock\n<Directory ").append(www)
				.append(">\n Dav On\n AuthName dav\n AuthType Basic\n AuthUserFile ").append(basic)
				.append("\n Require valid-user\n</Directory>\n<Directory ").append(www)
				.append("/digest>\n AuthType Digest\n AuthUserFile ").append(digest).append("\n</Directory>\n");
		run("/usr/sbin/apache2", "-f", write("httpd.conf", conf.toString()).getPath(), "-DFOREGROUND");
	}

	/** http(s)://127.0.0.1:port/ + path */
	public String url(String path) {
		return (certificate != null ? "https" : "http") + "://127.0.0.1:" + port + "/" + path;
	}

	/** The file on disk that url(path) serves. */
	public File file(String path) {
		return new File(dir, "www/" + path);
	}

	private static byte[] hash(String algorithm, String text) {
		try {
			return MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
