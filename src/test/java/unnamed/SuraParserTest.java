/*
 * Checks that SuraParser turns a reciter folder, a comma-separated list of sura numbers, a local
 * root and a base URL into one item per number, each with its name, file name and URL, and with a
 * downloaded mark.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SuraParserTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void parseGivesNamesFilesUrlsAndDownloadedMarks() throws Exception {
        File sd = tmp.newFolder();
        new File(sd, "qari").mkdir();
        // Only sura 114's file exists, so only the third item should be marked downloaded.
        new File(sd, "qari/114.mp3").createNewFile();
        List<ReciteItem> items = new SuraParser().parse("qari", "1,36,114", sd + "/", "http://h/");
        assertEquals(3, items.size());
        ReciteItem y = items.get(1);
        assertEquals("Al-Fatihah Ya-Sin An-Nas", items.get(0).name + " " + y.name + " " + items.get(2).name);
        // Sura 36 becomes file name "036", and the URL is the base plus "036.mp3".
        assertEquals("36 036 http://h/036.mp3", y.number + " " + y.fileName + " " + y.url);
        assertFalse(items.get(0).downloaded);
        assertTrue(items.get(2).downloaded);
    }
}
