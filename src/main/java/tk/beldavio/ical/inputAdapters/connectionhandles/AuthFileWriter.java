/*
 * Persists the authentication cache of ConnectionFactory.AuthCache to its file, one "key:value"
 * line per entry, and creates the file first if it is missing. The cache runs it after an entry
 * changes. It then records the file's new modification time in the cache, so the next load sees an
 * unchanged file and skips reading it again.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Map;

import tk.beldavio.android.utils.IoUtils;

class AuthFileWriter implements Runnable {

    private final ConnectionFactory.AuthCache outer;

    AuthFileWriter(ConnectionFactory.AuthCache outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        if (!outer.authFile.exists()) {
            try {
                outer.log.debug("Creating auth file: [{}]…", outer.authFile.createNewFile());
            } catch (IOException e) {
                outer.log.debug("Authfile could not be created…");
                return;
            }
        }

        BufferedWriter bufferedWriter = null;
        try {
            // FileWriter without append truncates the file, so the whole map replaces the previous
            // contents.
            bufferedWriter = new BufferedWriter(new FileWriter(outer.authFile));
            for (final Map.Entry<String, String> objectObjectEntry : outer.entries.entrySet()) {
                bufferedWriter.write(
                    objectObjectEntry.getKey() + ":" + objectObjectEntry.getValue()
                );
                bufferedWriter.newLine();
            }
            bufferedWriter.flush();
            outer.log.debug("Authfile successfully writen with [{}] entries…", outer.entries.size());
            // This is skipped when an IOException is thrown above, which leaves the cache's
            // timestamp at its previous value.
            outer.lastModified = outer.authFile.lastModified();
        } catch (IOException e) {
            outer.log.debug("Writing authfile failed…");
        } finally {
            IoUtils.closeQuietly(bufferedWriter);
        }
    }
}
