/*
 * Robolectric tests of the media helpers: the Media activity's image list with pixel sizes,
 * camera-only listing under a limit, and bitmap scaling. They also cover StorageUtils.pathExists
 * for files and content URIs, and the DateUtil round trip. Each test wipes the storage root and
 * builds a fresh HostRuntime, whose activity serves as the Context.
 */
package com.example.jlplugin.module;

import static host.HostRuntime.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.content.FileProvider;

import app.storage.StorageUtils;
import com.example.jlplugin.module.entity.MediaFile;
import com.example.jlplugin.module.utils.DateUtil;
import com.example.jlplugin.module.utils.FileService;
import host.HostRuntime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

/** Media's image list, and the helpers that no module calls. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private HostRuntime host;

    @Before
    public void setUp() throws Exception {
        HostRuntime.wipe(HostRuntime.ROOT);
        host = new HostRuntime(null);
    }

    /**
     * Creates the file through write, then overwrites it with a real PNG of the given size, so
     * only width and height matter to the tests.
     */
    private static File png(String path, int width, int height) throws Exception {
        File file = write(path, "");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    @Test
    public void getFilesListsTheImages() throws Exception {
        png("~/Pictures/a.png", 4, 3);
        List<MediaFile> files = Robolectric.buildActivity(Media.class).setup().get().getFiles();
        assertEquals(1, files.size());
        assertEquals("a.png", files.get(0).getName());
        assertEquals("4", files.get(0).getWidth());
        assertEquals("3", files.get(0).getHeight());
    }

    @Test
    public void getImagesWithALimitTakesCameraPicturesOnly() throws Exception {
        png("~/DCIM/Camera/a.png", 1, 1);
        png("~/DCIM/Camera/b.png", 1, 1);
        png("~/Pictures/c.png", 1, 1);
        // With limit 1 one camera picture comes back; with limit 5 only the two DCIM/Camera files
        // do, so c.png in Pictures is not counted.
        List<MediaFile> files = FileService.getImages(host.activity, 1);
        assertEquals(1, files.size());
        assertTrue(files.get(0).getPath().contains("/DCIM/Camera/"));
        assertEquals(2, FileService.getImages(host.activity, 5).size());
    }

    @Test
    public void getImageBitmapScalesTheShortSideTo100() throws Exception {
        // 400 by 200 has a short side of 200, so scaling by 100/200 gives 200 by 100; the source
        // bitmap keeps its width of 400.
        String path = png("~/a.png", 400, 200).getPath();
        assertEquals(400, FileService.getImageBitmapSource(path).getWidth());
        Bitmap scaled = FileService.getImageBitmap(path);
        assertEquals(200, scaled.getWidth());
        assertEquals(100, scaled.getHeight());
    }

    @Test
    public void pathExistsTakesFilesAndContentUris() throws Exception {
        File file = write("~/a.txt", "a");
        assertTrue(StorageUtils.pathExists(host.activity, file.getPath()));
        // A blank path answers false; a FileProvider URI exists while its file does, and answers
        // false once the file is deleted.
        assertFalse(StorageUtils.pathExists(host.activity, " "));
        Uri uri = FileProvider.getUriForFile(host.activity, "com.talrabex.uniplugin_file.provider", file);
        assertTrue(StorageUtils.pathExists(host.activity, uri.toString()));
        file.delete();
        assertFalse(StorageUtils.pathExists(host.activity, uri.toString()));
    }

    @Test
    public void dateUtilTurnsTimestampsIntoDatesAndBack() {
        // A null format gives a date that parses back with yyyy-MM-dd HH:mm:ss to the same
        // seconds; the text "null" and an unparsable date both give an empty string.
        String date = DateUtil.timeStamp2Date("1700000000", null);
        assertEquals("1700000000", DateUtil.date2TimeStamp(date, "yyyy-MM-dd HH:mm:ss"));
        assertEquals("", DateUtil.timeStamp2Date("null", null));
        assertEquals("", DateUtil.date2TimeStamp("not a date", "yyyy"));
    }
}
