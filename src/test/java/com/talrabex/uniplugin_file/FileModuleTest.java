/*
 * Robolectric tests that drive FileModule methods through HostRuntime as the JS runtime does, with
 * "~" in options and paths standing for the storage root. Each test checks the JSON answer and
 * what reached disk, reading files and zip entries back through the helpers.
 * host.startedActivities records the intents the module starts: folder pickers, settings screens,
 * viewers and choosers. Tests read a picker's initial URI to see which folder a grant was asked
 * for. setSdk moves Build.VERSION.SDK_INT so that version branches run, and allow chooses whether
 * the host grants what is asked.
 */
package com.talrabex.uniplugin_file;

import static host.HostRuntime.write;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import app.zip.ZipUtils;
import host.HostRuntime;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FileModuleTest {
    /**
     * A folder of another installed app under Android/data, used where a grant on one package
     * folder is needed.
     */
    private static final String VIEWER_DATA = "~/Android/data/" + HostRuntime.OTHER_APP;
    private HostRuntime host;

    @Before
    public void setUp() throws Exception {
        // A fresh host per test keeps startedActivities empty at the start, which the counts of
        // started pickers rely on.
        HostRuntime.wipe(HostRuntime.ROOT);
        host = new HostRuntime(null);
    }

    /** Calls a FileModule method as the runtime does; "~" stands for the storage root. */
    private JSONObject call(String method, String options, boolean allow) throws Exception {
        // Null options reach the method as null, for methods that take none, such as
        // checkAndroidDataPermission.
        List<Object> results = host.call("FileModule", method,
                options == null ? null : JSON.parseObject(options.replace("~", HostRuntime.ROOT.getPath())), allow);
        // Only the last answer is checked; the result is null when the method answered nothing.
        return results.isEmpty() ? null : (JSONObject) results.get(results.size() - 1);
    }

    private JSONObject call(String method, String options) throws Exception {
        return call(method, options, true);
    }

    /**
     * Same "~" expansion as call, for paths checked on disk.
     */
    private static File file(String path) {
        return new File(path.replace("~", HostRuntime.ROOT.getPath()));
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(file(path).toPath()), UTF_8);
    }

    /**
     * Names come in header order, so list assertions also check the order of entries.
     */
    private static List<String> entries(String zip) throws Exception {
        List<String> names = new ArrayList<>();
        for (FileHeader header : new ZipFile(file(zip)).getFileHeaders()) {
            names.add(header.getFileName());
        }
        return names;
    }

    /** ~/x.zip holding the named files. */
    private static void zipOf(String... names) throws Exception {
        List<String> paths = new ArrayList<>();
        for (String name : names) {
            // Each source file holds its own name as content, so an extracted file shows which
            // entry it came from.
            paths.add(write("~/src/" + name, name).getPath());
        }
        ZipUtils.compress(file("~/x.zip").getPath(), paths, null, null);
    }

    /**
     * The newest started intent, on which pickers, settings screens and viewers are checked.
     */
    private Intent lastStarted() {
        return host.startedActivities.get(host.startedActivities.size() - 1);
    }

    /**
     * The change lasts for the rest of the test; tests that skip it run at the runner's default
     * SDK.
     */
    private static void setSdk(int sdk) {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    @Test
    public void addFilesToZipPutsTheFilesUnderDirName() throws Exception {
        write("~/a.txt", "a");
        write("~/b.txt", "b");
        // dirName prefixes each entry, so a.txt is stored as docs/a.txt.
        assertEquals(0, call("addFilesToZip", "{zipFilePath:'~/x.zip', filePathList:['~/a.txt','~/b.txt'], dirName:'docs'}").getIntValue("code"));
        assertEquals(Arrays.asList("docs/a.txt", "docs/b.txt"), entries("~/x.zip"));
    }

    @Test
    public void compressFileAddsAFoldersContentWithItsPassword() throws Exception {
        write("~/d/a.txt", "a");
        write("~/d/s/b.txt", "b");
        assertEquals(0, call("compressFile", "{path:'~/d', zipFilePath:'~/out/d.zip', password:'pw'}").getIntValue("code"));
        assertTrue(new ZipFile(file("~/out/d.zip")).isEncrypted());
        // The folder's content sits at the archive root with no d/ prefix, a subfolder gets its
        // own s/ entry, and the missing out folder is made.
        assertTrue(entries("~/out/d.zip").containsAll(Arrays.asList("a.txt", "s/", "s/b.txt")));
    }

    @Test
    public void extractFileExtractsIntoTheArchivesNameOrRename() throws Exception {
        zipOf("a.txt");
        // Without rename the files land in a folder named after the archive minus its extension,
        // so x.zip extracts into to/x.
        assertEquals(0, call("extractFile", "{zipFilePath:'~/x.zip', dirPath:'~/to'}").getIntValue("code"));
        assertEquals("a.txt", read("~/to/x/a.txt"));
        call("extractFile", "{zipFilePath:'~/x.zip', dirPath:'~/to', rename:'r'}");
        assertEquals("a.txt", read("~/to/r/a.txt"));
    }

    @Test
    public void deleteFileInZipRemovesTheEntry() throws Exception {
        zipOf("a.txt", "b.txt");
        assertEquals(0, call("deleteFileInZip", "{zipFilePath:'~/x.zip', deletedFileName:'a.txt'}").getIntValue("code"));
        assertEquals(Arrays.asList("b.txt"), entries("~/x.zip"));
    }

    @Test
    public void deleteFilesInZipRemovesTheEntries() throws Exception {
        zipOf("a.txt", "b.txt", "c.txt");
        // Several names are removed in one call, and the remaining entry is untouched.
        assertEquals(0, call("deleteFilesInZip", "{zipFilePath:'~/x.zip', deletedFileNames:['a.txt','c.txt']}").getIntValue("code"));
        assertEquals(Arrays.asList("b.txt"), entries("~/x.zip"));
    }

    @Test
    public void renameFileInZipRenamesTheEntry() throws Exception {
        zipOf("a.txt");
        assertEquals(0, call("renameFileInZip", "{zipFilePath:'~/x.zip', oldFileName:'a.txt', newFileName:'b.txt'}").getIntValue("code"));
        assertEquals(Arrays.asList("b.txt"), entries("~/x.zip"));
    }

    @Test
    public void renameFilesInZipRenamesEachPair() throws Exception {
        zipOf("a.txt", "b.txt");
        assertEquals(0, call("renameFilesInZip", "{zipFilePath:'~/x.zip', fileNames:[{oldFileName:'a.txt', newFileName:'c.txt'},"
                + "{oldFileName:'b.txt', newFileName:'d.txt'}]}").getIntValue("code"));
        assertEquals(Arrays.asList("c.txt", "d.txt"), entries("~/x.zip"));
    }

    @Test
    public void createDirectoryMakesTheFoldersOnce() throws Exception {
        assertEquals(0, call("createDirectory", "{dirPath:'~/a/b'}").getIntValue("code"));
        assertTrue(file("~/a/b").isDirectory());
        // A second call on a folder that already exists answers 2.
        assertEquals(2, call("createDirectory", "{dirPath:'~/a/b'}").getIntValue("code"));
    }

    @Test
    public void createTxtFileWritesOrAppendsTheMessages() throws Exception {
        assertEquals(0, call("createTxtFile", "{dirPath:'~/n', fileName:'t', messages:['a','b'], append:false}").getIntValue("code"));
        call("createTxtFile", "{dirPath:'~/n', fileName:'t', messages:['c'], append:true}");
        // fileName gets .txt, each message is followed by a blank line, and append keeps what was
        // there, so a and b, then c, give three lines each with an empty line after it.
        assertEquals("a\n\nb\n\nc\n\n", read("~/n/t.txt"));
        // A call with no messages answers 1.
        assertEquals(1, call("createTxtFile", "{dirPath:'~/n', fileName:'u'}").getIntValue("code"));
    }

    @Test
    public void copyFileKeepsOverwritesOrRenamesAndListsThePaths() throws Exception {
        write("~/a.txt", "new");
        write("~/to/a.txt", "old");
        // A taken name gets a counter, so a.txt becomes a（1）.txt, and returnPath adds the written
        // paths as data; the trailing slash on toPath makes no difference.
        JSONObject kept = call("copyFile", "{fromPath:'~/a.txt', toPath:'~/to/', returnPath:true}");
        assertEquals(0, kept.getIntValue("code"));
        assertEquals(Arrays.asList(file("~/to/a（1）.txt").getPath()), kept.getJSONArray("data"));
        assertEquals(0, call("copyFile", "{fromPath:'~/a.txt', toPath:'~/to', overwrite:true}").getIntValue("code"));
        assertEquals("new", read("~/to/a.txt"));
        // rename keeps the source's extension, so b gives b.txt.
        call("copyFile", "{fromPath:'~/a.txt', toPath:'~/to', rename:'b'}");
        assertEquals("new", read("~/to/b.txt"));
        // a folder of that name that can't be deleted is not overwritten
        write("~/to/c.txt/d", "d");
        assertEquals(1, call("copyFile", "{fromPath:'~/a.txt', toPath:'~/to', rename:'c', overwrite:true}").getIntValue("code"));
    }

    @Test
    public void copyFileMirrorsAFolder() throws Exception {
        write("~/d/s/a.txt", "a");
        // data lists each made folder and each copied file in walk order: the renamed folder, its
        // subfolder, then the file.
        JSONObject result = call("copyFile", "{fromPath:'~/d', toPath:'~/to', rename:'e', returnPath:true}");
        assertEquals(Arrays.asList(file("~/to/e").getPath(), file("~/to/e/s").getPath(), file("~/to/e/s/a.txt").getPath()),
                result.getJSONArray("data"));
        assertEquals("a", read("~/to/e/s/a.txt"));
    }

    @Test
    public void copyFileIntoAFileFails() throws Exception {
        write("~/a.txt", "a");
        write("~/b.txt", "b");
        JSONObject listed = call("copyFile", "{fromPath:'~/a.txt', toPath:'~/b.txt', returnPath:true}");
        // With returnPath, the failure message ends in the text null.
        assertEquals("复制失败：null", listed.getString("message"));
        JSONObject result = call("copyFile", "{fromPath:'~/a.txt', toPath:'~/b.txt'}");
        assertEquals(1, result.getIntValue("code"));
        assertTrue(result.getString("message").startsWith("复制失败："));
        // moveFile into a file fails with code 1 and leaves the source in place.
        assertEquals(1, call("moveFile", "{fromPath:'~/a.txt', toPath:'~/b.txt'}").getIntValue("code"));
        assertTrue(file("~/a.txt").exists());
    }

    @Test
    public void aMissingSourceAnswersCode2() throws Exception {
        for (String method : new String[]{"copyFile", "moveFile", "renameFile", "deleteFile", "getFileList",
                "getFileListAdvanced", "copyFileAdvanced", "deleteFileAdvanced"}) {
            // One options object carries every key name, so each method finds the one it reads;
            // all of them answer 2 for a missing source.
            JSONObject result = call(method, "{fromPath:'~/none', toPath:'~/to', oldPath:'~/none', newPath:'~/new', path:'~/none'}");
            assertEquals(method, 2, result.getIntValue("code"));
        }
    }

    @Test
    public void moveFileMovesAFileUnderItsNewNameAndAFolder() throws Exception {
        write("~/a.txt", "a");
        write("~/d/b.txt", "b");
        // rename keeps the extension, so a.txt moves to m/c.txt, while a folder moves under toPath
        // with its own name.
        assertEquals(0, call("moveFile", "{fromPath:'~/a.txt', toPath:'~/m', rename:'c'}").getIntValue("code"));
        assertEquals(0, call("moveFile", "{fromPath:'~/d', toPath:'~/m'}").getIntValue("code"));
        assertEquals("a", read("~/m/c.txt"));
        assertEquals("b", read("~/m/d/b.txt"));
        assertFalse(file("~/a.txt").exists() || file("~/d").exists());
    }

    @Test
    public void renameFileRenames() throws Exception {
        write("~/a.txt", "a");
        // renameFile takes full old and new paths.
        assertEquals(0, call("renameFile", "{oldPath:'~/a.txt', newPath:'~/b.txt'}").getIntValue("code"));
        assertEquals("a", read("~/b.txt"));
    }

    @Test
    public void deleteFileRemovesAFolderAndWhatIsInIt() throws Exception {
        write("~/d/a.txt", "a");
        // The image inside the subfolder goes too, and the folder message is given.
        write("~/d/s/b.png", "b");
        JSONObject result = call("deleteFile", "{path:'~/d'}");
        assertEquals("目录删除成功", result.getString("message"));
        assertFalse(file("~/d").exists());
    }

    @Test
    public void deleteFileOfAnImageLeavesTheMediaIndex() throws Exception {
        String path = write("~/Pictures/p.jpg", "p").getPath();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] args = {path};
        // The row under _data, the column MediaStore.Images.Media.DATA names, exists once the file
        // is written and is gone after deleteFile.
        try (Cursor before = host.activity.getContentResolver().query(images, null, "_data=?", args, null)) {
            assertEquals(1, before.getCount());
        }
        assertEquals("图片删除成功", call("deleteFile", "{path:'~/Pictures/p.jpg'}").getString("message"));
        try (Cursor after = host.activity.getContentResolver().query(images, null, "_data=?", args, null)) {
            assertEquals(0, after.getCount());
        }
    }

    @Test
    public void getFileListListsAFolderOrAFilesSiblings() throws Exception {
        // German writes a decimal comma, so "1.5 KB" for 1536 bytes shows that the size text does
        // not follow the default locale.
        Locale.setDefault(Locale.GERMANY);
        write("~/d/a.txt", "a".repeat(1536));
        file("~/d/s").mkdirs();
        JSONArray data = call("getFileList", "{path:'~/d'}").getJSONArray("data");
        assertEquals(2, data.size());
        // Entry order is not fixed, so the folder's index is found first.
        int dir = data.getJSONObject(0).getBooleanValue("isDirectory") ? 0 : 1;
        JSONObject folder = data.getJSONObject(dir);
        assertEquals("s", folder.getString("name"));
        assertFalse(folder.getBooleanValue("isFile"));
        assertEquals("1.5 KB", data.getJSONObject(1 - dir).getString("length"));
        // A file path lists the file's folder, so a.txt and s come back again.
        assertEquals(2, call("getFileList", "{path:'~/d/a.txt'}").getJSONArray("data").size());
    }

    @Test
    public void getBase64DataEncodesTheFile() throws Exception {
        write("~/a.txt", "hi");
        // The two bytes of hi encode to aGk=.
        assertEquals("aGk=", call("getBase64Data", "{filePath:'~/a.txt'}").getString("data"));
    }

    @Test
    public void saveBase64DataWritesTheBytes() throws Exception {
        assertEquals(0, call("saveBase64Data", "{base64Data:'aGk=', filePath:'~/a.txt'}").getIntValue("code"));
        assertEquals("hi", read("~/a.txt"));
    }

    @Test
    public void getPublicPathMapsEachType() throws Exception {
        String[] expected = {"~", "~/Android/data/com.talrabex.uniplugin_file", "~/Documents", "~/Download", "~/DCIM",
                "~/Pictures", "~/Movies", "~/Music", "~/Screenshots"};
        for (int type = 0; type < expected.length; type++) {
            // Types 0 to 8 map to the storage root, this app's own Android/data folder, Documents,
            // Download, DCIM, Pictures, Movies, Music and Screenshots; type 9 gives an empty
            // string.
            assertEquals(file(expected[type]).getPath(), call("getPublicPath", "{type:" + type + "}").getString("data"));
        }
        assertEquals("", call("getPublicPath", "{type:9}").getString("data"));
    }

    @Test
    public void getPublicPathGivesPicturesScreenshotsBelowAndroid10() throws Exception {
        setSdk(28);
        // SDK 28 is below Android 10, which added the Screenshots directory constant; here type 8
        // gives Pictures/Screenshots.
        assertEquals(file("~/Pictures/Screenshots").getPath(), call("getPublicPath", "{type:8}").getString("data"));
    }

    @Test
    public void readFileAdvancedReadsARowARangeOrAll() throws Exception {
        write("~/t.txt", "l1\nl2\nl3\n");
        // type 1 reads a single row counted from 1, so row 2 is l2; a row past the end with
        // returnType 1 gives an empty array.
        assertEquals("l2", call("readFileAdvanced", "{path:'~/t.txt', type:1, row:2}").getString("data"));
        assertTrue(call("readFileAdvanced", "{path:'~/t.txt', type:1, row:4, returnType:1}").getJSONArray("data").isEmpty());
        // type 2 reads startLine to endLine inclusive; a range past the last line answers an empty
        // string.
        assertEquals(Arrays.asList("l2", "l3"), call("readFileAdvanced", "{path:'~/t.txt', type:2, startLine:2, endLine:3, returnType:1}").getJSONArray("data"));
        assertEquals("", call("readFileAdvanced", "{path:'~/t.txt', type:2, startLine:1, endLine:4}").getString("data"));
        // With no type the lines are joined with no separator; returnType 1 gives them as an array
        // of 3.
        assertEquals("l1l2l3", call("readFileAdvanced", "{path:'~/t.txt'}").getString("data"));
        assertEquals(3, call("readFileAdvanced", "{path:'~/t.txt', returnType:1}").getJSONArray("data").size());
        // A missing file answers code 1 here, not the 2 that the copy and list methods give.
        assertEquals(1, call("readFileAdvanced", "{path:'~/none.txt', type:1, row:0}").getIntValue("code"));
    }

    @Test
    public void readFileAdvancedInAnotherAppsFolderAsksForThatFolderThenReads() throws Exception {
        write(VIEWER_DATA + "/f/t.txt", "x\ny");
        // The newline is dropped on reading, and the picker is opened on the package folder, not
        // on Android/data itself.
        assertEquals("xy", call("readFileAdvanced", "{path:'" + VIEWER_DATA + "/f/t.txt'}").getString("data"));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, lastStarted().getAction());
        assertEquals("primary:Android/data/" + HostRuntime.OTHER_APP,
                DocumentsContract.getDocumentId(lastStarted().getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI)));
    }

    @Test
    public void getFileListAdvancedListsDeepAndAnswersCode1WhenEmpty() throws Exception {
        write("~/d/a.txt", "a");
        write("~/d/s/b.txt", "b");
        // deep walks the subfolders, so a.txt, s and s/b.txt make 3; an empty folder answers code
        // 1.
        assertEquals(3, call("getFileListAdvanced", "{path:'~/d', deep:true}").getJSONArray("data").size());
        file("~/e").mkdirs();
        assertEquals(1, call("getFileListAdvanced", "{path:'~/e'}").getIntValue("code"));
    }

    @Test
    public void getFileListAdvancedListsTheInstalledAppsAtTheDataAndObbRoots() throws Exception {
        for (String root : new String[]{"~/Android/data", "~/Android/obb"}) {
            file(root + "/" + HostRuntime.OTHER_APP).mkdirs();
            file(root + "/not.installed").mkdirs();
            // Both folders exist on disk, yet only the installed package's name comes back, and no
            // picker is started.
            JSONArray data = call("getFileListAdvanced", "{path:'" + root + "'}").getJSONArray("data");
            assertEquals(1, data.size());
            assertEquals(HostRuntime.OTHER_APP, data.getJSONObject(0).getString("name"));
        }
        assertTrue(host.startedActivities.isEmpty());
    }

    @Test
    public void getFileListAdvancedInAnotherAppsFolderListsAfterItsGrant() throws Exception {
        write(VIEWER_DATA + "/files/a.txt", "a");
        // allow false makes the host decline the picker, and the call answers with the denial
        // message.
        assertEquals("授权被拒绝", call("getFileListAdvanced", "{path:'" + VIEWER_DATA + "/files'}", false).getString("message"));
        // a decline is answered, and not asked again
        assertEquals(1, host.startedActivities.size());
        // With the grant allowed, the listing gives full paths under the storage root.
        JSONArray data = call("getFileListAdvanced", "{path:'" + VIEWER_DATA + "/files'}").getJSONArray("data");
        assertEquals(file(VIEWER_DATA + "/files/a.txt").getPath(), data.getJSONObject(0).getString("path"));
        assertEquals("primary:Android/data/" + HostRuntime.OTHER_APP,
                DocumentsContract.getDocumentId(lastStarted().getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI)));
        // an obb folder asks for its own folder
        write("~/Android/obb/" + HostRuntime.OTHER_APP + "/main.obb", "o");
        // An obb package folder asks for primary:Android/obb plus the package, its own folder
        // rather than the data one.
        data = call("getFileListAdvanced", "{path:'~/Android/obb/" + HostRuntime.OTHER_APP + "'}").getJSONArray("data");
        assertEquals("main.obb", data.getJSONObject(0).getString("name"));
        assertEquals("primary:Android/obb/" + HostRuntime.OTHER_APP,
                DocumentsContract.getDocumentId(lastStarted().getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI)));
    }

    @Test
    public void getFileListAdvancedOnAndroid11ReadsAndroidDataAsATreeOrAsksForAFolder() throws Exception {
        setSdk(30);
        write(VIEWER_DATA + "/a.txt", "a");
        // On Android 11 the package folder lists, flat and deep, with no activity started.
        assertEquals("a.txt", call("getFileListAdvanced", "{path:'" + VIEWER_DATA + "'}").getJSONArray("data").getJSONObject(0).getString("name"));
        assertEquals(1, call("getFileListAdvanced", "{path:'" + VIEWER_DATA + "', deep:true}").getJSONArray("data").size());
        assertTrue(host.startedActivities.isEmpty());
        // useSubdirectory with a trailing slash starts exactly one picker and still lists the
        // file.
        assertEquals(1, call("getFileListAdvanced", "{path:'" + VIEWER_DATA + "/', useSubdirectory:true}").getJSONArray("data").size());
        assertEquals(1, host.startedActivities.size());
    }

    @Test
    public void getFileListAdvancedBelowAndroid11ReadsPlainFiles() throws Exception {
        setSdk(29);
        write(VIEWER_DATA + "/a.txt", "a");
        // Below Android 11, useSubdirectory changes nothing: plain files are read and no picker
        // starts.
        assertEquals(1, call("getFileListAdvanced", "{path:'" + VIEWER_DATA + "', useSubdirectory:true}").getJSONArray("data").size());
        assertTrue(host.startedActivities.isEmpty());
    }

    @Test
    public void copyFileAdvancedRefusesTheDataRootAndCopiesIntoAFolderAfterItsGrant() throws Exception {
        write("~/a.txt", "a");
        file(VIEWER_DATA).mkdirs();
        JSONObject refused = call("copyFileAdvanced", "{fromPath:'~/a.txt', toPath:'~/Android/data'}");
        // A copy straight into Android/data is refused, with a message pointing to its subfolders.
        assertEquals("复制失败：请复制到Android/data子目录", refused.getString("message"));
        // The missing in folder is made, data gives the new path, and one picker was started for
        // the grant.
        JSONObject result = call("copyFileAdvanced", "{fromPath:'~/a.txt', toPath:'" + VIEWER_DATA + "/in/'}");
        assertEquals(Arrays.asList(file(VIEWER_DATA + "/in/a.txt").getPath()), result.getJSONArray("data"));
        assertEquals("a", read(VIEWER_DATA + "/in/a.txt"));
        assertEquals(1, host.startedActivities.size());
        write("~/R", "r");
        call("copyFileAdvanced", "{fromPath:'~/R', toPath:'" + VIEWER_DATA + "/in'}");
        // The second copy of R, a name with no extension, gets the counter at its end: R（1）.
        assertEquals(Arrays.asList(file(VIEWER_DATA + "/in/R（1）").getPath()),
                call("copyFileAdvanced", "{fromPath:'~/R', toPath:'" + VIEWER_DATA + "/in'}").getJSONArray("data"));
    }

    @Test
    public void copyFileAdvancedBelowAndroid7CopiesAPlainFileUnderAFreeName() throws Exception {
        setSdk(23);
        write("~/R", "r");
        write("~/out/R", "old");
        JSONObject result = call("copyFileAdvanced", "{fromPath:'~/R', toPath:'~/out'}");
        // On SDK 23 a plain copy also avoids the taken name and writes the new bytes to R（1）.
        assertEquals(Arrays.asList(file("~/out/R（1）").getPath()), result.getJSONArray("data"));
        assertEquals("r", read("~/out/R（1）"));
    }

    @Test
    public void copyFileAdvancedOnAndroid11AsksForAndroidDataThenCopiesAFolderOut() throws Exception {
        setSdk(30);
        write(VIEWER_DATA + "/d/a.txt", "a");
        // Copying out of Android/data on Android 11 asks for Android/data itself, and the folder
        // lands under the renamed folder e.
        JSONObject result = call("copyFileAdvanced", "{fromPath:'" + VIEWER_DATA + "/d', toPath:'~/out', rename:'e'}");
        assertEquals(0, result.getIntValue("code"));
        assertEquals("a", read("~/out/e/a.txt"));
        assertEquals("primary:Android/data",
                DocumentsContract.getDocumentId(lastStarted().getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI)));
    }

    @Test
    public void deleteFileAdvancedDeletesAFolderInAnotherAppsFolderAfterItsGrant() throws Exception {
        write(VIEWER_DATA + "/d/a.txt", "a");
        // A folder inside another app's folder is deleted with its content once the grant is
        // allowed.
        JSONObject result = call("deleteFileAdvanced", "{path:'" + VIEWER_DATA + "/d'}");
        assertEquals("目录删除成功", result.getString("message"));
        assertFalse(file(VIEWER_DATA + "/d").exists());
    }

    @Test
    public void deleteFileAdvancedOnAndroid11DeclinedAnswersCode1AndDeletesNothing() throws Exception {
        setSdk(30);
        write(VIEWER_DATA + "/a.txt", "a");
        // Declining answers 1 after one picker and leaves the file; the allowed call then deletes
        // it.
        assertEquals(1, call("deleteFileAdvanced", "{path:'" + VIEWER_DATA + "/a.txt'}", false).getIntValue("code"));
        assertEquals(1, host.startedActivities.size());
        assertTrue(file(VIEWER_DATA + "/a.txt").exists());
        assertEquals("文件删除成功", call("deleteFileAdvanced", "{path:'" + VIEWER_DATA + "/a.txt'}").getString("message"));
    }

    @Test
    public void checkPermissionAnswersEachType() throws Exception {
        String sub = "{type:2, path:'" + VIEWER_DATA + "'}";
        // Types 0 and 1 start false at the default SDK, and type 2 asks about the given path.
        assertFalse(call("checkPermission", "{type:0}").getBooleanValue("hasPermission"));
        assertFalse(call("checkPermission", "{type:1}").getBooleanValue("hasPermission"));
        assertFalse(call("checkPermission", sub).getBooleanValue("hasPermission"));
        call("checkAndroidDataSubPermission", "{path:'" + VIEWER_DATA + "'}");
        // After the package-folder grant, type 2 is true while type 1 stays false: a grant covers
        // its folder and what is inside it, not the parent.
        assertTrue(call("checkPermission", sub).getBooleanValue("hasPermission"));
        assertFalse(call("checkPermission", "{type:1}").getBooleanValue("hasPermission"));
        setSdk(29);
        // At SDK 29, type 0 answers true.
        assertTrue(call("checkPermission", "{type:0}").getBooleanValue("hasPermission"));
    }

    @Test
    public void checkAndroidDataPermissionAsksForAndroidData() throws Exception {
        assertFalse(call("checkAndroidDataPermission", null, false).getBooleanValue("hasPermission"));
        assertTrue(call("checkAndroidDataPermission", null).getBooleanValue("hasPermission"));
        // A decline answers false and an allow answers true; two pickers were started, one per
        // call.
        assertEquals(2, host.startedActivities.size());
        assertTrue(call("checkPermission", "{type:1}").getBooleanValue("hasPermission"));
        assertTrue(call("checkAndroidDataPermission", null).getBooleanValue("hasPermission"));
        // Once granted, type 1 holds, and a further check answers true without starting another
        // picker.
        assertEquals(2, host.startedActivities.size());
    }

    @Test
    public void checkAndroidDataSubPermissionAsksForTheFolder() throws Exception {
        String options = "{path:'" + VIEWER_DATA + "'}";
        assertFalse(call("checkAndroidDataSubPermission", options, false).getBooleanValue("hasPermission"));
        assertTrue(call("checkAndroidDataSubPermission", options).getBooleanValue("hasPermission"));
        assertTrue(call("checkAndroidDataSubPermission", options).getBooleanValue("hasPermission"));
        // The third call finds the package-folder grant and starts nothing, so only two pickers
        // were started.
        assertEquals(2, host.startedActivities.size());
    }

    @Test
    public void getFileManagePermissionOpensTheAllFilesSetting() throws Exception {
        assertFalse(call("getFileManagePermission", null, false).getBooleanValue("hasPermission"));
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, lastStarted().getAction());
        // The setting is opened for this app's package, given as a package: URI.
        assertEquals("package:com.talrabex.uniplugin_file", lastStarted().getDataString());
        assertTrue(call("getFileManagePermission", null).getBooleanValue("hasPermission"));
        assertTrue(call("getFileManagePermission", null).getBooleanValue("hasPermission"));
        // After the allowed call, later calls answer true without opening the setting again.
        assertEquals(2, host.startedActivities.size());
    }

    @Test
    public void getOpenAppsAndGetShareAppsListTheOtherApp() throws Exception {
        write("~/a.txt", "a");
        for (String method : new String[]{"getOpenApps", "getShareApps"}) {
            JSONObject app = call(method, "{filePath:'~/a.txt'}").getJSONArray("data").getJSONObject(0);
            assertEquals(HostRuntime.OTHER_APP, app.getString("packageName"));
            // Both lists hold OTHER_APP's viewer activity under the keys packageName and
            // activityName.
            assertEquals(HostRuntime.OTHER_APP + ".ViewerActivity", app.getString("activityName"));
        }
    }

    @Test
    public void openFileViewsTheFileThroughTheProviderOrInTheChosenApp() throws Exception {
        write("~/a.txt", "a");
        call("openFile", "{filePath:'~/a.txt'}");
        Intent view = lastStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        // The view intent carries a content URI with the text MIME type, and reading that URI
        // through the resolver gives the file's bytes.
        try (InputStream in = host.activity.getContentResolver().openInputStream(view.getData())) {
            assertEquals('a', in.read());
        }
        String app = "[{packageName:'" + HostRuntime.OTHER_APP + "', activityName:'" + HostRuntime.OTHER_APP + ".ViewerActivity'}]";
        call("openFile", "{filePath:'~/a.txt', openApps:" + app + "}");
        // With openApps, the started intent wraps one aimed at the chosen package, carrying the
        // same URI.
        Intent target = lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(HostRuntime.OTHER_APP, target.getComponent().getPackageName());
        assertEquals(view.getData(), target.getData());
    }

    @Test
    public void shareFileSendsTheFileThroughAChooser() throws Exception {
        write("~/a.txt", "a");
        call("shareFile", "{filePath:'~/a.txt'}");
        assertEquals(Intent.ACTION_CHOOSER, lastStarted().getAction());
        Intent send = lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The provider maps the storage root to external, so ~/a.txt is shared under
        // external/a.txt.
        assertEquals("content://com.talrabex.uniplugin_file.provider/external/a.txt", send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        String app = "[{packageName:'" + HostRuntime.OTHER_APP + "', activityName:'" + HostRuntime.OTHER_APP + ".ViewerActivity'}]";
        call("shareFile", "{filePath:'~/a.txt', shareApps:" + app + "}");
        Intent target = lastStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // With shareApps, the wrapped send intent is aimed at the chosen package.
        assertEquals(HostRuntime.OTHER_APP, target.getComponent().getPackageName());
    }

    @Test
    public void openDirectoryBySAFOpensThePickerOnTheFolder() throws Exception {
        assertEquals(0, call("openDirectoryBySAF", "{dirPath:'" + VIEWER_DATA + "/'}").getIntValue("code"));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, lastStarted().getAction());
        // The initial URI is a document inside the Android/data tree, with ':' and '/'
        // percent-encoded as %3A and %2F.
        assertEquals("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3AAndroid%2Fdata%2F"
                + HostRuntime.OTHER_APP, lastStarted().getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI).toString());
    }
}
