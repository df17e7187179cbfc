/*
 * Gives a test server process its own temp dir and a loopback port. A subclass's constructor lets
 * this constructor pick the dir and port, writes config with write and folder, then calls run. run
 * starts the command in dir and polls the port until a connect succeeds. close works whether or
 * not run was called: it stops the process if there is one, then deletes the whole dir tree.
 */
package tk.beldavio.ical.testing;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

/**
 * A real server process for tests on 127.0.0.1 and a free port, with its files in a temp dir.
 * close() stops the process and removes the dir.
 */
public abstract class Peer implements Closeable {
	/**
	 * Readable and executable by all users, so a server that runs as another user can reach the
	 * files inside.
	 */
	public final File dir;
	public final int port;
	private Process process;

	protected Peer() throws IOException {
		dir = Files.createTempDirectory("peer").toFile();
		dir.setReadable(true, false);
		dir.setExecutable(true, false);
		// Binding port 0 with a backlog of 1 lets the OS pick a free port; the socket closes at
		// once, so the server can bind that port later.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = socket.getLocalPort();
		}
	}

	/** Starts the server and waits until its port takes connections. */
	protected void run(String... command) throws IOException {
		File log = new File(dir, "peer.log");
		// Output and errors both go to peer.log, so a failed start can report what the server
		// printed.
		process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			// A connect that succeeds proves the server listens; try-with-resources closes the
			// probe socket at once.
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				// Gives up once the process has exited or the 30 s deadline has passed; the log is
				// read before close() deletes it.
				if (!process.isAlive() || System.currentTimeMillis() > end) {
					String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
					close();
					throw new IOException(command[0] + " did not start: " + text);
				}
				try {
					Thread.sleep(100);
				} catch (InterruptedException ie) {
					throw new IOException(ie);
				}
			}
		}
	}

	/**
	 * Makes a self-signed certificate for 127.0.0.1 (also as IP subjectAltName) with Debian's
	 * python3-openssl; writes it and its key to pem and returns the certificate.
	 */
	protected static X509Certificate selfSigned(File pem) throws IOException {
		String script = String.join("\n",
				"import sys, warnings",
				"warnings.simplefilter('ignore')",
				"from OpenSSL import crypto",
				"key = crypto.PKey()",
				"key.generate_key(crypto.TYPE_RSA, 2048)",
				"cert = crypto.X509()",
				"cert.set_version(2)",
				"cert.get_subject().CN = '127.0.0.1'",
				"cert.add_extensions([crypto.X509Extension(b'subjectAltName', False, b'IP:127.0.0.1')])",
				"cert.set_serial_number(1)",
				"cert.gmtime_adj_notBefore(-3600)",
				"cert.gmtime_adj_notAfter(86400)",
				"cert.set_issuer(cert.get_subject())",
				"cert.set_pubkey(key)",
				"cert.sign(key, 'sha256')",
				"open(sys.argv[1], 'wb').write(crypto.dump_certificate(crypto.FILETYPE_PEM, cert)"
						+ " + crypto.dump_privatekey(crypto.FILETYPE_PEM, key))");
		try {
			// The pem path is argv[1] of the script; inheritIO shows Python's output in the test
			// console, and a nonzero exit ends in IOException.
			Process process = new ProcessBuilder("/usr/bin/python3", "-c", script, pem.getPath()).inheritIO().start();
			if (process.waitFor() != 0) throw new IOException("no certificate made");
			try (InputStream in = new FileInputStream(pem)) {
				// The file holds the certificate followed by the key; only the certificate is
				// parsed here, and the key stays in the file for the server.
				return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
			}
		} catch (InterruptedException | CertificateException e) {
			throw new IOException(e);
		}
	}

	protected File write(String name, String text) throws IOException {
		File file = new File(dir, name);
		// Parent folders are made, so names with subfolders work; an existing file is overwritten.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** A folder in dir that any user may write to (Apache's workers drop root). */
	protected File folder(String name) {
		File file = new File(dir, name);
		file.mkdirs();
		file.setReadable(true, false);
		file.setWritable(true, false);
		file.setExecutable(true, false);
		return file;
	}

	@Override
	public void close() {
		if (process != null) {
			process.destroy();
			try {
				// destroy asks the process to stop; if it is still alive after 10 s, it is killed
				// and waited for.
				if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
			} catch (InterruptedException e) {
				process.destroyForcibly();
			}
		}
		delete(dir);
	}

	private static void delete(File file) {
		// listFiles returns null for a plain file, which ends the recursion; children go first
		// because a directory must be empty to be deleted.
		File[] children = file.listFiles();
		if (children != null) for (File child : children) delete(child);
		file.delete();
	}
}
