/*
 * Robolectric tests of the archive helpers. They check the result codes of ZipUtils.unzip for
 * missing, broken and encrypted archives, GBK entry names, and the unit steps of
 * ZipUtils.formatSize. They also check how StorageFileHelper.resolveUniqueFile picks a free name
 * or clears a taken one.
 */
package app.zip;

import static host.HostRuntime.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.HostRuntime;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.Charset;

@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {
    private final String dir = HostRuntime.ROOT.getPath() + "/zip";

    /**
     * Each test starts from an empty storage root holding only the zip folder, so names such as
     * a.zip begin free.
     */
    @Before
    public void setUp() {
        HostRuntime.wipe(HostRuntime.ROOT);
        new File(dir).mkdirs();
    }

    /**
     * Extracts into dir/out and answers only the result code; the archive gets its own folder
     * under out, as out/enc/a.txt shows.
     */
    private int unzip(String zip, String password) {
        return ZipUtils.unzip(dir + "/" + zip, dir + "/out", password, null).getIntValue("code");
    }

    @Test
    public void unzipAnswersACodeForAMissingOrBrokenArchive() throws Exception {
        assertEquals(4, unzip("none.zip", null));
        write(dir + "/broken.zip", "not a zip");
        assertEquals(1, unzip("broken.zip", null));
    }

    @Test
    public void anEncryptedArchiveExtractsWithItsPasswordOnly() throws Exception {
        String source = write(dir + "/a.txt", "secret").getPath();
        assertEquals(0, ZipUtils.addFilesToZip(source, dir + "/enc.zip", "pw").getIntValue("code"));
        // An encrypted archive answers 3 for an empty password and 1 for a wrong one, the same
        // code a broken archive gives.
        assertEquals(3, unzip("enc.zip", ""));
        assertEquals(1, unzip("enc.zip", "wrong"));
        assertEquals(0, unzip("enc.zip", "pw"));
        assertTrue(new File(dir + "/out/enc/a.txt").exists());
    }

    @Test
    public void unzipSwitchesToGbkForNamesThatUtf8Mangles() throws Exception {
        ZipFile zip = new ZipFile(dir + "/gbk.zip");
        zip.setCharset(Charset.forName("GBK"));
        ZipParameters parameters = new ZipParameters();
        parameters.setFileNameInZip("中文.txt");
        zip.addStream(new ByteArrayInputStream("x".getBytes()), parameters);
        assertEquals(0, unzip("gbk.zip", null));
        assertTrue(new File(dir + "/out/gbk/中文.txt").exists());
    }

    @Test
    public void formatSizeStepsThroughTheUnits() {
        assertEquals("512.0 B", ZipUtils.formatSize(512));
        assertEquals("1.5 KB", ZipUtils.formatSize(1536));
        // 1048575 bytes, one byte below 1024 KB, already prints as 1.0 MB; exactly 1 TB prints as
        // >1TB rather than as a number.
        assertEquals("1.0 MB", ZipUtils.formatSize(1048575));
        assertEquals("3.0 GB", ZipUtils.formatSize(3L << 30));
        assertEquals(">1TB", ZipUtils.formatSize(1L << 40));
    }

    @Test
    public void resolveUniqueFileCountsUpOrOverwrites() throws Exception {
        write(dir + "/a.zip", "a");
        // The counter goes before the extension in full-width brackets and counts up past taken
        // names; with overwrite the plain name comes back and the existing file is deleted.
        assertEquals("a（1）.zip", StorageFileHelper.resolveUniqueFile("a.zip", dir, false).getName());
        write(dir + "/a（1）.zip", "a");
        assertEquals("a（2）.zip", StorageFileHelper.resolveUniqueFile("a.zip", dir, false).getName());
        assertEquals("a.zip", StorageFileHelper.resolveUniqueFile("a.zip", dir, true).getName());
        assertFalse(new File(dir + "/a.zip").exists());
    }
}
