package tk.beldavio.ical.testing;

import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;

/**
 * FTP test peer with explicit FTPS (AUTH TLS, plain FTP also allowed): pyftpdlib's TLS_FTPHandler
 * under Debian's /usr/bin/python3, one user whose home is {@link #home}, a self-signed certificate
 * for 127.0.0.1 made at start ({@link #certificate}, see {@link Peer#selfSigned}).
 */
public final class FtpServer extends Peer {
	private static final String SCRIPT = String.join("\n",
			"import sys",
			"from pyftpdlib.authorizers import DummyAuthorizer",
			"from pyftpdlib.handlers import TLS_FTPHandler",
			"from pyftpdlib.servers import FTPServer",
			"port, user, password, home, pem = sys.argv[1:6]",
			"authorizer = DummyAuthorizer()",
			"authorizer.add_user(user, password, home, perm='elradfmw')",
			"TLS_FTPHandler.certfile = pem",
			"TLS_FTPHandler.authorizer = authorizer",
			"FTPServer(('127.0.0.1', int(port)), TLS_FTPHandler).serve_forever()");

	public final File home;
	public final X509Certificate certificate;

	public FtpServer(String user, String password) throws IOException {
		home = folder("home");
		File pem = new File(dir, "server.pem");
		certificate = selfSigned(pem);
		run("/usr/bin/python3", "-c", SCRIPT, Integer.toString(port), user, password, home.getPath(), pem.getPath());
	}
}
