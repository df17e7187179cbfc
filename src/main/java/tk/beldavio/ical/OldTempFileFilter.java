/*
 * Accepts files whose names start with "tmp_" and that were last modified more than 86,400,000 ms
 * (24 hours) ago.
 */
package tk.beldavio.ical;

import java.io.File;
import java.io.FileFilter;

class OldTempFileFilter implements FileFilter {

	@Override
	public boolean accept(final File pathname) {
		return (pathname.getName().startsWith("tmp_")) && ((System.currentTimeMillis() - pathname.lastModified() > 86400000L));
	}

}
