package de.ralrenor.sardine.impl.handler.caldav;

import android.util.Xml;

import de.ralrenor.sardine.impl.response.StreamResponseHandler;
import de.ralrenor.sardine.impl.handler.caldav.xml.MultiStatus;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class CalDavResponseHandler<E> extends StreamResponseHandler<E> {

    protected static final Logger LOG = LoggerFactory.getLogger("de.ralrenor.sardine.impl.handler.AbstractMultistatusHandler");

    /**
     * Parses the response stream as a multistatus document.
     * 
     * @param in the stream from which the response should be read.
     * @return the expected response.
     * @throws IOException if I/O errors occur
     */
    @Override
    @SneakyThrows
    protected final E parse(final InputStream in) {
        // Times the whole parse, including the stream close, for the trace log in the finally
        // block.
        final long t = System.currentTimeMillis();

        try {
            final XmlPullParser parser = Xml.newPullParser();
            // With namespace processing on, the parser reports element names without their
            // prefixes.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser detect the encoding from the document.
            parser.setInput(in, null);
            // Moves to the root element so MultiStatus starts reading at the multistatus tag.
            parser.nextTag();

            final MultiStatus multistatus = new MultiStatus(parser);

            return this.handleMultistatus(multistatus);
        } catch (final XmlPullParserException e) {
            // XML errors are rethrown as InvalidResponseException, and I/O errors pass through
            // unchanged.
            throw new InvalidResponseException(e);
        } catch (final IOException ex) {
            throw ex;
        } catch (final Exception ex) {
            throw new InvalidResponseException(ex);
        } finally {
            // The stream is closed on every path, including failures, and the timing is logged
            // even if close throws.
            try {
                in.close();
            } finally {
                LOG.trace("Parsing in: {} took: {}", this.getClass().getSimpleName(), (System.currentTimeMillis() - t));
            }
        }
    }

    /**
     * Handles the parsed multistatus response.
     * 
     * @param multistatus the response as multistatus
     * @return response
     * @throws FileNotFoundException if the response lacks the expected data.
     */
    public abstract E handleMultistatus(MultiStatus multistatus) throws FileNotFoundException;
}
