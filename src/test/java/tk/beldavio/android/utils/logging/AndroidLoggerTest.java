/*
 * Tests the file logging behind the slf4j facade. The first test gets a logger from LoggerFactory,
 * writes two lines at different levels, checks that they reach the single log file, and then
 * applies a property that changes the level. The second test drives LogFileManager directly on a
 * temporary folder to check that small files are reused, that a new file starts at 10 KiB, and
 * that old files are trimmed asynchronously.
 */
package tk.beldavio.android.utils.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RunWith(RobolectricTestRunner.class)
public class AndroidLoggerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void loggerFromFactoryWritesItsLevelledLineIntoTheLogFile() throws Exception {
        // The application configures the log files under files/logs at its start.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "logs");
        Logger logger = LoggerFactory.getLogger("tk.beldavio.test.Writer");
        assertTrue(logger instanceof AndroidLogger);
        logger.info("hello {}", "file");
        logger.error("broken", new IllegalStateException("boom"));
        // Flushes buffered output so the file content can be read right away.
        AndroidLogger.flushLogFile();

        File[] files = dir.listFiles();
        // Every line this test writes goes into one file under the logs folder.
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches(LogFileManager.LOG_FILE_PATTERN));
        String text = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("INFO tk.beldavio.test.Writer hello file"));
        assertTrue(text, text.contains("ERROR tk.beldavio.test.Writer broken"));
        assertTrue(text, text.contains("IllegalStateException: boom"));

        // A property level of WARN silences info for that logger and its children.
        Properties properties = new Properties();
        properties.setProperty("tk.beldavio.test", "warn");
        AndroidLoggerFactory.applyProperties(properties);
        assertFalse(logger.isInfoEnabled());
        assertTrue(logger.isWarnEnabled());
        AndroidLogger.closeLogFile();
    }

    @Test
    public void fileManagerReusesSmallFilesAndTrimsTheOldest() throws Exception {
        File dir = folder.newFolder("rolling");
        // The second argument is the maximum number of files kept in the folder.
        LogFileManager manager = new LogFileManager(dir.getPath(), 4);
        File first = manager.getLogFile();
        // An empty file is below the size limit, so the same file is handed out again.
        assertEquals(first, manager.getLogFile());

        // A file of 10 KiB or more is not reused: the next one gets an index suffix.
        File current = first;
        for (int i = 0; i < 3; i++) {
            FileOutputStream out = new FileOutputStream(current);
            out.write(new byte[10240]);
            out.close();
            File next = manager.getLogFile();
            assertFalse(next.equals(current));
            current = next;
        }
        assertTrue(current.getName().matches(LogFileManager.LOG_FILE_PATTERN));

        // The fourth file reaches maxFiles: a cleanup thread deletes the oldest ones until fewer
        // than 75 % of the maximum remain.
        long until = System.currentTimeMillis() + 5000;
        // Trimming runs on its own thread, so the test polls for up to 5 s until only two files
        // remain. With a maximum of 4, 75 % is 3, and deleting stops below that, at 2.
        while (dir.listFiles().length > 2 && System.currentTimeMillis() < until) {
            Thread.sleep(20);
        }
        assertEquals(2, dir.listFiles().length);
        // The oldest file is deleted first, and the newest survives.
        assertFalse(first.exists());
        assertTrue(current.exists());
    }
}
