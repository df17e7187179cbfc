/*
 * Accepts every non-file entry so folders stay browsable, and a file only when its name ends with
 * the given suffix.
 */
package tk.beldavio.ical.tools.dialog;

import com.google.common.base.Predicate;

public class SuffixFilter implements Predicate<LocalFile> {

	private String suffix;

	public SuffixFilter(String suffix) {
		this.suffix = suffix;
	}

	@Override
	public boolean apply(LocalFile file) {
		return !file.isFile() || file.getName().endsWith(suffix);
	}
}
