/*
 * Robolectric tests that call TestModule through HostRuntime as the JS runtime would: the image,
 * audio and video lists, delFile, and the runtime permission flow. host.lines records, in order,
 * what the host showed, such as dialogs, permission requests and toasts. allow chooses whether a
 * permission request is granted.
 */
package com.example.jlplugin.module;

import static host.HostRuntime.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.HostRuntime;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TestModuleTest {
    private HostRuntime host;

    @Before
    public void setUp() throws Exception {
        HostRuntime.wipe(HostRuntime.ROOT);
        host = new HostRuntime(null);
    }

    /**
     * "~" in the options becomes the storage root path; the whole list of answers is returned, so
     * tests can count them.
     */
    private List<Object> call(String method, String options, boolean allow) throws Exception {
        return host.call("TestModule", method, JSON.parseObject(options.replace("~", HostRuntime.ROOT.getPath())), allow);
    }

    /**
     * The first answer of a list method is a JSON array in string form.
     */
    private JSONArray list(String method) throws Exception {
        return JSON.parseArray((String) call(method, "{}", true).get(0));
    }

    @Test
    public void getImageListListsTheImagesAfterThePrompt() throws Exception {
        write("~/Pictures/a.png", "a");
        write("~/Music/b.mp3", "b");
        JSONObject image = list("getImageList").getJSONObject(0);
        assertEquals("a.png", image.getString("name"));
        assertEquals("image/png", image.getString("type"));
        assertEquals(new File(HostRuntime.ROOT, "Pictures/a.png").getPath(), image.getString("path"));
        // Listing comes only after the prompt dialog and the granted request for read and write
        // storage, which are the first two entries in host.lines.
        assertEquals(Arrays.asList("dialog 提示 请开启文件访问权限，否则无法正常使用应用！",
                "permissions android.permission.READ_EXTERNAL_STORAGE android.permission.WRITE_EXTERNAL_STORAGE granted"),
                host.lines.subList(0, 2));
    }

    @Test
    public void getAudioListListsTheAudio() throws Exception {
        write("~/Music/b.mp3", "b");
        write("~/Movies/c.mp4", "c");
        JSONArray audio = list("getAudioList");
        assertEquals(1, audio.size());
        assertEquals("audio/mpeg", audio.getJSONObject(0).getString("type"));
        // size is the byte count as text, so a one-byte file gives "1"; the mp4 in Movies is left
        // out.
        assertEquals("1", audio.getJSONObject(0).getString("size"));
    }

    @Test
    public void getVideoListListsTheVideosNewestFirst() throws Exception {
        // Last-modified times in milliseconds decide the order, newest first, whatever order the
        // files were written in.
        write("~/Movies/old.mp4", "c").setLastModified(1_000_000_000_000L);
        write("~/Movies/new.mp4", "c").setLastModified(1_700_000_000_000L);
        JSONArray videos = list("getVideoList");
        assertEquals("new.mp4", videos.getJSONObject(0).getString("name"));
        assertEquals("old.mp4", videos.getJSONObject(1).getString("name"));
    }

    @Test
    public void delFileDeletesOrSaysTheFileIsMissing() throws Exception {
        File file = write("~/a.txt", "a");
        JSONObject deleted = (JSONObject) call("delFile", "{path:'~/a.txt'}", true).get(0);
        assertEquals("文件删除成功", deleted.getString("result"));
        assertFalse(file.exists());
        JSONObject missing = (JSONObject) call("delFile", "{path:'~/a.txt'}", true).get(0);
        assertEquals("文件不存在，文件删除失败", missing.getString("result"));
        write("~/d/b.txt", "b");
        // A folder that still holds a file answers code 0, yet stays on disk.
        JSONObject kept = (JSONObject) call("delFile", "{path:'~/d'}", true).get(0);
        assertEquals(0, kept.getIntValue("code"));
        assertTrue(new File(HostRuntime.ROOT, "d").exists());
    }

    @Test
    public void aDeniedPermissionIsAnsweredAndAskedAgainNextTimeFromAndroid6() throws Exception {
        // SDK 23 turns on runtime permissions. A decline gives one result and a toast, and a grant
        // lists. A third call adds a single host line, since nothing is asked again.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        assertEquals("授权被拒绝", ((JSONObject) call("getImageList", "{}", false).get(0)).getString("result"));
        assertEquals("toast 授权被拒绝！", host.lines.get(host.lines.size() - 1));
        assertEquals(1, call("getImageList", "{}", true).size());
        assertEquals("toast 授权成功！", host.lines.get(host.lines.size() - 1));
        int lines = host.lines.size();
        assertEquals(1, call("getImageList", "{}", true).size());
        assertEquals(lines + 1, host.lines.size());
    }
}
