/*
 * Drives the app's static trust manager and host name verifier from a worker thread while the test
 * thread idles the main looper and answers the question dialogs they raise. check and verify each
 * wrap one call in a Callable and pass it to answer. answer returns whatever the call returned or
 * threw, and asserts that a dialog appeared exactly when a button was given. Each test asks twice
 * about the same certificate or host, so the second call shows whether the first answer was kept:
 * a trusted one passes without a question, and a rejected one is asked about again and refused
 * again.
 */
package tk.beldavio.ical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * An unknown server certificate, or a host name its certificate does not name, is offered to
 * the user through the app's trust manager and host name verifier (ICalApplication); trusting it
 * keeps it trusted, rejecting it keeps it refused.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificateTrustTest {

    /**
     * Two different PEM certificates: the first test trusts PEER_A and rejects PEER_B, so the
     * answer given for one cannot carry over to the other.
     */
    private static final String PEER_A =
        "-----BEGIN CERTIFICATE-----\n" +
        "MIICCjCCAXOgAwIBAgIUYhusV6xC675d4gAFp8oHawWGsIQwDQYJKoZIhvcNAQEL\n" +
        "BQAwFjEUMBIGA1UEAwwLcGVlci1hLnRlc3QwIBcNMjYxMjE2MDAxMTQ4WhgPMjEy\n" +
        "NjExMjIwMDExNDhaMBYxFDASBgNVBAMMC3BlZXItYS50ZXN0MIGfMA0GCSqGSIb3\n" +
        "DQEBAQUAA4GNADCBiQKBgQDZNRr2iAmStr04fhSr3d8PF28imY1giyrqLj3vOmKC\n" +
        "ptNvvD08/hSynlFeV4NRWFdCBLzE0AL64CSEu7CEvmhojB8bRV2hpgz5mIJ5nwWx\n" +
        "WBrG1W1Dtq0vd+w5TCtYhxtz44iZKAQMp9INO+gDx/Ta8mHSVx45Rwbl0KB2kO93\n" +
        "ywIDAQABo1MwUTAdBgNVHQ4EFgQUHjJLhWaVzkLP+TCMLaBb6Uw1d3EwHwYDVR0j\n" +
        "BBgwFoAUHjJLhWaVzkLP+TCMLaBb6Uw1d3EwDwYDVR0TAQH/BAUwAwEB/zANBgkq\n" +
        "hkiG9w0BAQsFAAOBgQAYST8rCrBT+f/PeJnjAooVlMlwwqwXNLKkTbVgjKAJ6JPR\n" +
        "BoyUU7yC+k8Mbhc3VYFSja46RANkYCulr08t7cHqLFhldqRmvEPvjECmxftw4/xk\n" +
        "t68d+qyj20ZwvM2e9jPtEarQeSBuAl67Z39ZmoqenGVfKGkM/0Rhv15ouFxtlA==\n" +
        "-----END CERTIFICATE-----\n";
    private static final String PEER_B =
        "-----BEGIN CERTIFICATE-----\n" +
        "MIICCjCCAXOgAwIBAgIUZoBN6ej/FcuYmPwq7tf0ijioNAYwDQYJKoZIhvcNAQEL\n" +
        "BQAwFjEUMBIGA1UEAwwLcGVlci1iLnRlc3QwIBcNMjYxMjE2MDAxMTQ4WhgPMjEy\n" +
        "NjExMjIwMDExNDhaMBYxFDASBgNVBAMMC3BlZXItYi50ZXN0MIGfMA0GCSqGSIb3\n" +
        "DQEBAQUAA4GNADCBiQKBgQDJW/UD0CqFruwKIGXpim4idsF3nPltemHNlj++NIr5\n" +
        "1Xopa6jG+OAM0Ak+cv9+jnVww1I3dMPXCZ0rzHsstGKb61Mp6M9XSDfCzA+64pWF\n" +
        "lLlFiyndVhLbw6gTTnRHpKBaMV3R9+Xn8zGx+47qBSz96KN9v5XseEmeRxMnrJfZ\n" +
        "cwIDAQABo1MwUTAdBgNVHQ4EFgQUivQJQGiJHY4S2hRo0Z/x9pY33nkwHwYDVR0j\n" +
        "BBgwFoAUivQJQGiJHY4S2hRo0Z/x9pY33nkwDwYDVR0TAQH/BAUwAwEB/zANBgkq\n" +
        "hkiG9w0BAQsFAAOBgQDDhK2+1ngtev50KL444b2hxb747zdD05IUuSuzffcl07g5\n" +
        "YFX3chmxyTE0dwdnDES9dwR9Wri5AG08GYGNQ49Cuu6c6usEYBZW8sDIWIjmdCl6\n" +
        "L5dkNY2rJdyAv7CZgHKjI/FQnvAd4ssCUsl700YDOMOToofGHDWSVGp8ZJ+rqw==\n" +
        "-----END CERTIFICATE-----\n";

    /**
     * Parses a single PEM block with the standard X.509 factory; the text is pure ASCII, so its
     * US-ASCII bytes match it exactly, and a malformed block throws instead of returning.
     */
    private static X509Certificate certificate(String pem) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(pem.getBytes("US-ASCII")));
    }

    /**
     * Checks the chain on a worker thread, as a connection would, and answers the dialog with
     * the given button; BUTTON_NEUTRAL is "Trust", BUTTON_NEGATIVE "Reject", 0 expects no dialog.
     */
    private static Exception check(final X509Certificate cert, int button) throws Exception {
        // The Callable returns null, so the result is null when the chain was accepted and is the
        // thrown exception otherwise.
        Object result = answer(() -> {
            ICalApplication.trustManager.checkServerTrusted(new X509Certificate[]{cert}, "RSA");
            return null;
        }, button);
        return (Exception) result;
    }

    /**
     * Runs the work on a worker thread and answers its dialog with the given button (0 expects no
     * dialog, any other one a dialog); returns what the work returned or threw.
     */
    private static Object answer(final Callable<?> work, int button) throws Exception {
        // A one-element array lets the anonymous Runnable, which can only capture effectively
        // final locals, hand its result back to this thread.
        final Object[] result = {null};
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = work.call();
                } catch (Exception e) {
                    // Any exception, including the CertificateException of a refused chain,
                    // becomes the result instead of ending the worker, so callers can inspect it.
                    result[0] = e;
                }
            }
        });
        // Dialogs shown earlier in the test stay in ShadowDialog's list, so only growth past this
        // count is treated as a new question.
        int dialogsBefore = ShadowDialog.getShownDialogs().size();
        boolean asked = false;
        worker.start();
        // The loop gives up after 10 seconds even if the worker is still waiting; the join below
        // then waits at most one more second, and result[0] holds whatever was set by then.
        long end = System.currentTimeMillis() + 10000;
        while (worker.isAlive() && System.currentTimeMillis() < end) {
            // Runs whatever the main looper has queued, such as showing the dialog or handling the
            // click; while this thread waits without it, nothing queued there would run.
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getShownDialogs().size() > dialogsBefore) {
                AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
                // When no question is expected, any new dialog fails the test at once.
                if (button == 0) {
                    fail("no question expected");
                }
                dialog.getButton(button).performClick();
                // Moving the baseline to the current count keeps this dialog from being clicked
                // again, while a further question from the same work would still be answered with
                // the same button.
                dialogsBefore = ShadowDialog.getShownDialogs().size();
                asked = true;
            }
            // The short pause lets the worker progress between looper passes instead of this
            // thread spinning.
            Thread.sleep(20);
        }
        worker.join(1000);
        // Also fails in the opposite case: a button was given but no dialog appeared before the
        // worker ended or time ran out.
        assertEquals("question asked", button != 0, asked);
        return result[0];
    }

    /**
     * Verifies the host name of a session whose peer shows the certificate, as a connection
     * would, and answers the question with the given button ("yes" is BUTTON_NEUTRAL).
     */
    private static Object verify(final String host, String pem, int button) throws Exception {
        final Certificate[] peer = {certificate(pem)};
        // A dynamic proxy answers getPeerCertificates with the one-certificate array and every
        // other SSLSession method with null, so no real TLS session is needed.
        final SSLSession session = (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(),
            new Class<?>[]{SSLSession.class}, (proxy, method, args) -> "getPeerCertificates".equals(method.getName()) ? peer : null);
        // The verifier's boolean comes back boxed in the returned Object; an exception from it is
        // returned instead.
        return answer(() -> ICalApplication.hostnameVerifier.verify(host, session), button);
    }

    @Test
    public void trustedCertificateStaysTrustedAndRejectedOneStaysRefused() throws Exception {
        Robolectric.buildActivity(LicenseActivity.class).setup();

        // Answering Trust yields null, meaning the chain was accepted; the repeat passes 0, so it
        // must pass with no dialog at all.
        assertEquals(null, check(certificate(PEER_A), DialogInterface.BUTTON_NEUTRAL));
        assertEquals(null, check(certificate(PEER_A), 0));

        // The second check of PEER_B still expects a question, so a rejection is not turned into a
        // silent refusal; each time the result must be a CertificateException, and its text
        // becomes the failure message.
        Exception refused = check(certificate(PEER_B), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(String.valueOf(refused), refused instanceof CertificateException);
        refused = check(certificate(PEER_B), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(String.valueOf(refused), refused instanceof CertificateException);
    }

    @Test
    public void hostNameTrustedAlwaysStaysTrustedForThatHostAndARejectedOneIsRefused() throws Exception {
        Robolectric.buildActivity(LicenseActivity.class).setup();

        // The same PEER_A is checked against two hosts: for other.test the yes answer is kept, so
        // the repeat returns true without a question, while for third.test each rejection asks
        // again and returns false.
        assertEquals(true, verify("other.test", PEER_A, DialogInterface.BUTTON_NEUTRAL));
        assertEquals(true, verify("other.test", PEER_A, 0));

        assertEquals(false, verify("third.test", PEER_A, DialogInterface.BUTTON_NEGATIVE));
        assertEquals(false, verify("third.test", PEER_A, DialogInterface.BUTTON_NEGATIVE));
    }
}
