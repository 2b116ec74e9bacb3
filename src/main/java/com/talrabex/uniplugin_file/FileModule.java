/*
 * Exposes file, zip, sharing and storage-permission operations to the script layer: each annotated
 * method reads its arguments from an options JSON, does the work directly or through the storage
 * and zip helpers, and answers through its callback with a JSON object, mostly a code (0 success,
 * 1 failure, 2 path missing) plus a message and optional data. The Advanced methods also handle
 * paths under Android/data, where access may first need a user grant. When a grant is missing,
 * they park their options and callback in the two instance fields, launch the grant screen and
 * return without answering. onActivityResult then takes a persistable grant and reruns the parked
 * method by request code. Only one pending request is held at a time, so a second one started
 * before the first returns replaces the parked options and callback.
 */
package com.talrabex.uniplugin_file;

import app.storage.ScopedStorage;
import app.storage.StorageUtils;
import app.zip.StorageFileHelper;
import app.zip.ZipUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.ArrayMap;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talrabex.uniplugin_file.bean.FileBean;
import com.talrabex.uniplugin_file.bean.ShareAppBean;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

public class FileModule extends UniModule {
    /**
     * Callback of the request that is waiting on an activity result. It is set just before or
     * after a permission screen is launched and is read back in onActivityResult. A later request
     * overwrites it, and then the earlier caller is never answered.
     */
    private JSCallback jsCallback;
    /**
     * Arguments of a parked Advanced call, replayed unchanged when onActivityResult reruns that
     * call. The plain permission checks never set it, because their replies do not rerun anything.
     */
    private JSONObject options;
    /**
     * Alias of the platform success code, which onActivityResult compares resultCode against.
     */
    public static final int RESULT_OK = Activity.RESULT_OK;
    /**
     * Used by checkAndroidDataPermission and checkAndroidDataSubPermission. For this code
     * onActivityResult only replies with a hasPermission flag and reruns nothing.
     */
    public static final int REQUEST_CODE_FOR_ANDROID_DATA = 11011;
    public static final int REQUEST_CODE_FOR_FILE_SHARE = 21011;
    public static final int REQUEST_CODE_FOR_FILE_OPEN = 31011;
    /**
     * Used by getFileManagePermission when it opens the all-files access settings screen.
     * onActivityResult answers this code by reading the current permission state again.
     */
    public static final int REQUEST_CODE_FOR_FILE_MANAGE = 41011;
    public static final int REQUEST_CODE_FOR_ANDROID_DATA_SUB = 11012;
    /**
     * The GET, COPY, DELETE and READ codes tell onActivityResult which method to rerun after a
     * grant. They must stay distinct from each other and from the other codes, and lie from GET to
     * READ, the range that onActivityResult answers a denial for.
     */
    public static final int REQUEST_CODE_FOR_ANDROID_DATA_SUB_GET = 1101201;
    /**
     * copyFileAdvanced uses this one code for both the target and the source grant, so one rerun
     * covers whichever of the two was missing.
     */
    public static final int REQUEST_CODE_FOR_ANDROID_DATA_SUB_COPY = 1101202;
    public static final int REQUEST_CODE_FOR_ANDROID_DATA_SUB_DELETE = 1101203;
    public static final int REQUEST_CODE_FOR_ANDROID_DATA_SUB_READ = 1101204;

    /**
     * Collects filePathList into a Java list, turns dirName and password into null when they are
     * absent, and returns the JSON that ZipUtils.compress builds unchanged. That object is
     * replaced only by the catch block, which reports code 1.
     */
    @JSMethod(uiThread = false)
    public void addFilesToZip(JSONObject options, JSCallback jsCallback) {
        // This object is seeded before the try so the catch block always has something to fill. A
        // helper's own object replaces it only when the helper returns normally.
        JSONObject resultObject = new JSONObject();
        try {
            String zipFilePath = options.getString("zipFilePath");
            JSONArray filePathListJson = options.getJSONArray("filePathList");
            String dirName = options.containsKey("dirName") ? options.getString("dirName") : null;
            String password = options.containsKey("password") ? options.getString("password") : null;
            ArrayList<String> filePathList = new ArrayList<>();
            // A missing filePathList leaves the list empty, and an empty list is still handed to
            // the zip helper.
            if (filePathListJson != null) {
                for (int i = 0; i < filePathListJson.size(); i++) {
                    filePathList.add(filePathListJson.getString(i));
                }
            }
            resultObject = ZipUtils.compress(zipFilePath, filePathList, dirName, password);
        } catch (Exception e) {
            e.printStackTrace();
            resultObject.put("code", 1);
            resultObject.put("message", "压缩失败：" + e.getLocalizedMessage());
        }
        // The catch does not rethrow, so this single invoke is reached on both the success path
        // and the failure path.
        jsCallback.invoke(resultObject);
    }

    /**
     * With access already in place, it answers at once with hasPermission true. Otherwise it parks
     * the callback and starts the Android/data grant request, and the answer then comes from
     * onActivityResult. The cast needs the module's context to be an Activity, and nothing here
     * catches the cast failure.
     */
    @JSMethod(uiThread = true)
    public void checkAndroidDataPermission(JSCallback jsCallback) {
        // 检查是否需要授权
        if (!ScopedStorage.hasAndroidDataPermission(getContext())) {
            this.jsCallback = jsCallback;
            ScopedStorage.requestAndroidDataPermission((Activity) getContext(), REQUEST_CODE_FOR_ANDROID_DATA);
        } else {
            JSONObject resultObject = new JSONObject();
            resultObject.put("hasPermission", true);
            jsCallback.invoke(resultObject);
        }
    }

    @JSMethod(uiThread = true)
    public void checkAndroidDataSubPermission(JSONObject options, JSCallback jsCallback) {
        // The path is turned into a document URI so that the grant can be checked for that
        // specific folder rather than for the whole Android/data tree.
        String path = options.getString("path");
        Uri uri = ScopedStorage.pathToDocumentUri(path, false);
        // The first call passes no request code and only reads the result, which the code treats
        // as "no grant" when it is null. The second call passes a code so that a grant screen is
        // launched, and its return value is not used.
        if (ScopedStorage.checkOrRequestUriPermission(uri, (Activity) getContext(), null) == null) {
            this.jsCallback = jsCallback;
            // Reusing the plain Android/data code means onActivityResult replies with a
            // hasPermission flag instead of rerunning a method.
            ScopedStorage.checkOrRequestUriPermission(uri, (Activity) getContext(), REQUEST_CODE_FOR_ANDROID_DATA);
        } else {
            JSONObject resultObject = new JSONObject();
            resultObject.put("hasPermission", true);
            jsCallback.invoke(resultObject);
        }
    }

    /**
     * type selects what is checked: 0 checks all-files access, 1 checks the Android/data grant,
     * and 2 checks the grant for the folder in path. None of the three branches launches a
     * request. A type value other than 0, 1 or 2 matches no branch, so no reply is sent.
     */
    @JSMethod(uiThread = true)
    public void checkPermission(JSONObject options, JSCallback jsCallback) {
        // If type is absent it defaults to 0, which is the all-files access check.
        int type = options.containsKey("type") ? options.getIntValue("type") : 0;
        if (type == 0) {
            boolean hasPermission = true;
            // isExternalStorageManager exists only from Android R onward. On older versions this
            // branch keeps the default and reports true.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                hasPermission = Environment.isExternalStorageManager();
            }
            JSONObject resultObject = new JSONObject();
            resultObject.put("hasPermission", hasPermission);
            jsCallback.invoke(resultObject);
        } else if (type == 1) {
            boolean hasPermission = ScopedStorage.hasAndroidDataPermission(getContext());
            JSONObject resultObject = new JSONObject();
            resultObject.put("hasPermission", hasPermission);
            jsCallback.invoke(resultObject);
        } else if (type == 2) {
            boolean hasPermission = false;
            String path = options.getString("path");
            Uri uri = ScopedStorage.pathToDocumentUri(path, false);
            // The check passes no request code and counts any non-null result as a grant for that
            // folder.
            if (ScopedStorage.checkOrRequestUriPermission(uri, (Activity) getContext(), null) != null) {
                hasPermission = true;
            }
            JSONObject resultObject = new JSONObject();
            resultObject.put("hasPermission", hasPermission);
            jsCallback.invoke(resultObject);
        }
    }

    /**
     * Zips the file or folder at path into zipFilePath through ZipUtils.addFilesToZip, passing
     * password only when one is given. It returns the helper's JSON object, or code 1 when the
     * helper throws.
     */
    @JSMethod(uiThread = false)
    public void compressFile(JSONObject options, JSCallback jsCallback) {
        JSONObject resultObject = new JSONObject();
        try {
            String path = options.getString("path");
            String zipFilePath = options.getString("zipFilePath");
            String password = options.containsKey("password") ? options.getString("password") : null;
            resultObject = ZipUtils.addFilesToZip(path, zipFilePath, password);
        } catch (Exception e) {
            e.printStackTrace();
            resultObject.put("code", 1);
            resultObject.put("message", "压缩失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(resultObject);
    }

    /**
     * Copies the file or folder at fromPath into the folder toPath, using plain java.io checks. A
     * folder lands at toPath/rename, or at toPath plus its own name when rename is absent or
     * empty. A file is copied into toPath, under rename when given. With returnPath the reply
     * lists the written paths in data; without it the helper's JSON object is passed through.
     */
    @JSMethod(uiThread = false)
    public void copyFile(JSONObject options, JSCallback jsCallback) {
        JSONObject resultObject = new JSONObject();
        try {
            String fromPath = options.getString("fromPath");
            String toPath = options.getString("toPath");
            String rename = options.containsKey("rename") ? options.getString("rename") : null;
            boolean overwrite = options.containsKey("overwrite") && options.getBooleanValue("overwrite");
            boolean returnPath = options.containsKey("returnPath") && options.getBooleanValue("returnPath");
            // Exactly one trailing slash is removed, so appending "/" + name later does not double
            // it. For example, "/sdcard/out/" becomes "/sdcard/out", and a folder named "pics"
            // then goes to "/sdcard/out/pics".
            if (toPath.endsWith("/")) {
                toPath = toPath.substring(0, toPath.lastIndexOf("/"));
            }
            File fromFile = new File(fromPath);
            File toFile = new File(toPath);
            // The result of mkdirs is not checked. If the folder cannot be created, the failure
            // surfaces later from the copy helper.
            if (!toFile.exists()) {
                toFile.mkdirs();
            }
            // A source that does not exist gets code 2 before any copy is tried, although the
            // target folder may already have been created above.
            if (fromFile.exists()) {
                // 是否需要返回路径列表
                if (returnPath) {
                    ArrayList<String> pathList = new ArrayList<>();
                    if (fromFile.isDirectory()) {
                        // 如果是文件夹，直接调用复制文件夹方法
                        if (rename != null && !rename.equals("")) {
                            pathList = ScopedStorage.copyDirectoryWithPaths(fromPath, toPath + "/" + rename, overwrite);
                        } else {
                            pathList = ScopedStorage.copyDirectoryWithPaths(fromPath, toPath + "/" + fromFile.getName(), overwrite);
                        }
                    } else {
                        // 如果是文件，直接调用复制文件方法
                        if (rename != null && !rename.equals("")) {
                            pathList.add(ScopedStorage.copyFileRenamedWithPath(fromPath, toPath, rename, overwrite));
                        } else {
                            pathList.add(ScopedStorage.copyFileWithPath(fromPath, toPath, overwrite));
                        }
                    }
                    // A null entry in the list counts as a failed item. The whole list, including
                    // its nulls, is still returned in data, so the caller can see which items
                    // failed.
                    if (pathList.contains(null)) {
                        // 如果包含复制失败
                        resultObject.put("code", 1);
                        resultObject.put("message", "复制失败：null");
                    } else {
                        resultObject.put("code", 0);
                        resultObject.put("message", "复制成功");
                    }
                    resultObject.put("data", pathList);
                } else {
                    // Without returnPath the helper returns a complete result object, which
                    // replaces resultObject as it is.
                    if (fromFile.isDirectory()) {
                        // 如果是文件夹，直接调用复制文件夹方法
                        if (rename != null && !rename.equals("")) {
                            resultObject = ScopedStorage.copyDirectory(fromPath, toPath + "/" + rename, overwrite);
                        } else {
                            resultObject = ScopedStorage.copyDirectory(fromPath, toPath + "/" + fromFile.getName(), overwrite);
                        }
                    } else {
                        // 如果是文件，直接调用复制文件方法
                        if (rename != null && !rename.equals("")) {
                            resultObject = ScopedStorage.copyFileRenamed(fromPath, toPath, rename, overwrite);
                        } else {
                            resultObject = ScopedStorage.copyFile(fromPath, toPath, overwrite);
                        }
                    }
                }
            } else {
                resultObject.put("code", 2);
                resultObject.put("message", "目录或文件不存在");
            }
        } catch (Exception e) {
            e.printStackTrace();
            resultObject.put("code", 1);
            resultObject.put("message", "复制失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(resultObject);
    }

    /**
     * Works in three phases: prepare the target, resolve the source, then copy. A target or source
     * under an external non-app path needs a grant. That grant is either one for the whole
     * Android/data tree (when the platform does not require per-folder access and useSubdirectory
     * is false) or one for the package folder that holds the path. A missing grant parks the call
     * and returns. The rerun after the grant starts again from the target phase, so a copy that
     * needs two grants can show two prompts in a row. The copy itself always goes through
     * StorageFileHelper and answers with a list of paths.
     */
    @JSMethod(uiThread = false)
    public void copyFileAdvanced(JSONObject options, JSCallback jsCallback) {
        JSONObject resultObject = new JSONObject();
        try {
            String fromPath = options.getString("fromPath");
            String toPath = options.getString("toPath");
            String rename = options.containsKey("rename") ? options.getString("rename") : null;
            boolean overwrite = options.containsKey("overwrite") && options.getBooleanValue("overwrite");
            boolean useSubdirectory = options.containsKey("useSubdirectory") && options.getBooleanValue("useSubdirectory");
            // One trailing slash is trimmed for the same reason as in copyFile, because toPath is
            // joined with "/" + name below.
            if (toPath.endsWith("/")) {
                toPath = toPath.substring(0, toPath.lastIndexOf("/"));
            }
            boolean isSourceAndroidDataDir = StorageFileHelper.isExternalNonAppPath(getContext(), fromPath);
            boolean isTargetAndroidDataDir = StorageFileHelper.isExternalNonAppPath(getContext(), toPath);
            // The target side is handled first, so that a missing target grant stops the call
            // before the source is ever touched.
            if (isTargetAndroidDataDir) {
                // data根目录不可复制
                if (!ScopedStorage.requiresSubdirectoryAccess() && !useSubdirectory) {
                    if (!ScopedStorage.hasAndroidDataPermission(getContext())) {
                        ScopedStorage.requestAndroidDataPermission((Activity) getContext(), REQUEST_CODE_FOR_ANDROID_DATA_SUB_COPY);
                        this.options = options;
                        this.jsCallback = jsCallback;
                        return;
                    } else {
                        // Once the tree grant exists, the target folder is made through the
                        // helper, because a plain mkdirs may not be able to reach a path under
                        // Android/data.
                        StorageFileHelper.createDirectoryIfMissing(getContext(), toPath);
                    }
                } else {
                    // In per-folder mode the Android/data root itself cannot be a target, since
                    // grants are held per package folder. It is refused with code 1 instead of
                    // starting a prompt that could not help.
                    if (StorageUtils.androidDataDir.equals(toPath)) {
                        resultObject.put("code", 1);
                        resultObject.put("message", "复制失败：请复制到Android/data子目录");
                        jsCallback.invoke(resultObject);
                        return;
                    } else {
                        Uri uri;
                        String key;
                        // The grant key is the first folder below the prefix. For example,
                        // "/storage/emulated/0/Android/data/com.a.b/files/x" leaves
                        // "com.a.b/files/x", which gives the key "com.a.b" and a URI for
                        // ".../Android/data/com.a.b". A path that is exactly ".../com.a.b" gives
                        // the same key. If the prefix does not occur in the path, the whole path
                        // is used as subPath.
                        String subPath = toPath.replaceFirst("/storage/emulated/0/Android/data/", "");
                        if (subPath.contains("/")) {
                            key = subPath.substring(0, subPath.indexOf("/"));
                            uri = ScopedStorage.pathToDocumentUri("/storage/emulated/0/Android/data/" + key, false);
                        } else {
                            key = subPath;
                            uri = ScopedStorage.pathToDocumentUri("/storage/emulated/0/Android/data/" + key, false);
                        }
                        // A null return is read as "no grant for this package folder". A non-null
                        // return is the granted tree URI string, which is used to address the
                        // target inside that tree.
                        String targetUriString = ScopedStorage.checkOrRequestUriPermission(uri, (Activity) getContext(), null);
                        if (targetUriString == null) {
                            ScopedStorage.checkOrRequestUriPermission(uri, (Activity) getContext(), REQUEST_CODE_FOR_ANDROID_DATA_SUB_COPY);
                            this.options = options;
                            this.jsCallback = jsCallback;
                            return;
                        } else {
                            // The helper receives the granted tree URI as well as the path, so it
                            // can find or create the target folder through that grant.
                            StorageFileHelper.checkOrCreateDirectory(getContext(), toPath, targetUriString);
                        }
                    }
                }
            } else {
                // A target outside the external non-app area is an ordinary folder, so mkdirs is
                // enough and its result is not checked.
                File toFile = new File(toPath);
                if (!toFile.exists()) {
                    toFile.mkdirs();
                }
            }
            // The source is resolved into a DocumentFile only so that its existence, its kind and
            // its name can be read. The copy calls below still take fromPath as a string.
            if (isSourceAndroidDataDir) {
                DocumentFile documentFile;
                if (!ScopedStorage.requiresSubdirectoryAccess() && !useSubdirectory) {
                    if (!ScopedStorage.hasAndroidDataPermission(getContext())) {
                        ScopedStorage.requestAndroidDataPermission((Activity) getContext(), REQUEST_CODE_FOR_ANDROID_DATA_SUB_COPY);
                        this.options = options;
                        this.jsCallback = jsCallback;
                        return;
                    } else {
                        // toSafUri turns the path into a document-tree URI string, which is then
                        // opened through the Android/data tree grant.
                        Uri uri = Uri.parse(ScopedStorage.toSafUri(fromPath));
                        documentFile = DocumentFile.fromTreeUri(getContext(), uri);
                    }
                } else {
                    // In per-folder mode the Android/data root cannot be a source either, for the
                    // same reason as on the target side.
                    if (StorageUtils.androidDataDir.equals(fromPath)) {
                        resultObject.put("code", 1);
                        resultObject.put("message", "复制失败：请复制Android/data子目录文件");
                        jsCallback.invoke(resultObject);
                        return;
                    } else {
                        Uri uri;
                        String key;
                        String subPath = fromPath.replaceFirst("/storage/emulated/0/Android/data/", "");
                        if (subPath.contains("/")) {
                            key = subPath.substring(0, subPath.indexOf("/"));
                            uri = ScopedStorage.pathToDocumentUri("/storage/emulated/0/Android/data/" + key, false);
                        } else {
                            key = subPath;
                            uri = ScopedStorage.pathToDocumentUri("/storage/emulated/0/Android/data/" + key, false);
                        }
                        String sourceUriString = ScopedStorage.checkOrRequestUriPermission(uri, (Activity) getContext(), null);
                        if (sourceUriString == null) {
                            ScopedStorage.checkOrRequestUriPermission(uri, (Activity) getContext(), REQUEST_CODE_FOR_ANDROID_DATA_SUB_COPY);
                            this.options = options;
                            this.jsCallback = jsCallback;
                            return;
                        } else {
                            // The granted tree URI string is followed by whatever the path's own
                            // document URI holds after the external-storage authority. This
                            // addresses fromPath inside the granted package folder tree, so the
                            // DocumentFile is read through that grant.
                            String documentUriString = sourceUriString + ScopedStorage.pathToDocumentUri(fromPath, false).toString().replaceFirst("content://com.android.externalstorage.documents", "");
                            Uri documentUri = Uri.parse(documentUriString);
                            documentFile = DocumentFile.fromTreeUri(getContext(), documentUri);
                        }
                    }
                }
                // A source that does not exist gets code 2. The target folder may already exist by
                // this point, since the target phase ran first.
                if (!documentFile.exists()) {
                    resultObject.put("code", 2);
                    resultObject.put("message", "目录或文件不存在");
                } else {
                    ArrayList<String> pathList = new ArrayList<>();
                    // Both branches below repeat the plain branch's naming rule: a folder goes to
                    // toPath/rename, or to toPath plus the source's own name, and a file is copied
                    // into toPath.
                    if (documentFile.isDirectory()) {
                        // 如果是文件夹，直接调用复制文件夹方法
                        if (rename != null && !rename.equals("")) {
                            pathList = StorageFileHelper.copyDirectory(getContext(), fromPath, toPath + "/" + rename, overwrite, useSubdirectory);
                        } else {
                            pathList = StorageFileHelper.copyDirectory(getContext(), fromPath, toPath + "/" + documentFile.getName(), overwrite, useSubdirectory);
                        }
                    } else {
                        // 如果是文件，直接调用复制文件方法
                        if (rename != null && !rename.equals("")) {
                            pathList.add(StorageFileHelper.copyFileRenamed(getContext(), fromPath, toPath, rename, overwrite, useSubdirectory));
                        } else {
                            pathList.add(StorageFileHelper.copyFileByName(getContext(), fromPath, toPath, overwrite, useSubdirectory));
                        }
                    }
                    // As in copyFile, a null entry marks a failed item, and the list with its
                    // nulls is still returned in data.
                    if (pathList.contains(null)) {
                        // 如果包含复制失败
                        resultObject.put("code", 1);
                        resultObject.put("message", "复制失败：null");
                    } else {
                        resultObject.put("code", 0);
                        resultObject.put("message", "复制成功");
                    }
                    resultObject.put("data", pathList);
                }
            } else {
                // A source outside the external non-app area is checked with java.io.File, but it
                // is still copied through StorageFileHelper with useSubdirectory, because the
                // target may lie under Android/data.
                File fromFile = new File(fromPath);
                if (!fromFile.exists()) {
                    resultObject.put("code", 2);
                    resultObject.put("message", "目录或文件不存在");
                } else {
                    ArrayList<String> pathList = new ArrayList<>();
                    if (fromFile.isDirectory()) {
                        // 如果是文件夹，直接调用复制文件夹方法
                        if (rename != null && !rename.equals("")) {
                            pathList = StorageFileHelper.copyDirectory(getContext(), fromPath, toPath + "/" + rename, overwrite, useSubdirectory);
                        } else {
                            pathList = StorageFileHelper.copyDirectory(getContext(), fromPath, toPath + "/" + fromFile.getName(), overwrite, useSubdirectory);
                        }
                    } else {
                        // 如果是文件，直接调用复制文件方法
                        if (rename != null && !rename.equals("")) {
                            pathList.add(StorageFileHelper.copyFileRenamed(getContext(), fromPath, toPath, rename, overwrite, useSubdirectory));
                        } else {
                            pathList.add(StorageFileHelper.copyFileByName(getContext(), fromPath, toPath, overwrite, useSubdirectory));
                        }
                    }
                    if (pathList.contains(null)) {
                        // 如果包含复制失败
                        resultObject.put("code", 1);
                        resultObject.put("message", "复制失败：null");
                    } else {
                        resultObject.put("code", 0);
                        resultObject.put("message", "复制成功");
                    }
                    resultObject.put("data", pathList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            resultObject.put("code", 1);
            resultObject.put("message", "复制失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(resultObject);
    }

    /**
     * Reports code 0 when mkdirs creates the folder, 1 when mkdirs returns false, and 2 when
     * something already exists at dirPath. That includes an existing file, because exists() is
     * true for files as well.
     */
    @JSMethod(uiThread = false)
    public void createDirectory(JSONObject options, JSCallback jsCallback) {
        JSONObject resultObject = new JSONObject();
        try {
            String dirPath = options.getString("dirPath");
            File dir = new File(dirPath);
            String message;
            if (!dir.exists()) {
                boolean result = dir.mkdirs();
                resultObject.put("code", result ? 0 : 1);
                message = result ? "目录创建成功" : "目录创建失败";
            } else {
                resultObject.put("code", 2);
                message = "目录已存在";
            }
            resultObject.put("message", message);
        } catch (Exception e) {
            e.printStackTrace();
            resultObject.put("code", 1);
            resultObject.put("message", "目录创建失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(resultObject);
    }

    /**
     * Writes to dirPath/fileName.txt, and the ".txt" is always added. The file is truncated when
     * append is false and added to at the end when append is true. Each message is followed by two
     * line breaks, so ["a","b"] is written as "a\n\nb\n\n". An absent or null messages array just
     * creates or touches the file.
     */
    @JSMethod(uiThread = false)
    public void createTxtFile(JSONObject options, JSCallback jsCallback) {
        JSONObject resultObject = new JSONObject();
        try {
            String dirPath = options.getString("dirPath");
            String fileName = options.getString("fileName");
            JSONArray messagesJsonArray = options.containsKey("messages") ? options.getJSONArray("messages") : null;
            String[] messages = null;
            if (messagesJsonArray != null) {
                ArrayList<String> messageList = new ArrayList<>();
                for (int i = 0; i < messagesJsonArray.size(); i++) {
                    messageList.add(messagesJsonArray.getString(i));
                }
                // The list is copied into an array only so that the loop below can run over a
                // plain array.
                messages = messageList.toArray(new String[messageList.size()]);
            }
            // getBoolean returns a Boolean object, so a missing "append" key unboxes null and
            // throws; the catch below answers it with code 1.
            boolean append = options.getBoolean("append");
            File dir = new File(dirPath);
            if (!dir.exists()) {
                // The mkdirs result is not checked. If the folder is still missing, the FileWriter
                // constructor throws and the catch reports code 1.
                dir.mkdirs();
            }
            // For example, dirPath "/x/logs" with fileName "day" opens "/x/logs/day.txt".
            // File.separator is "/" on Android.
            FileWriter fileWriter = new FileWriter(dir + File.separator + fileName + ".txt", append);
            if (messages != null) {
                for (String message : messages) {
                    // 换行
                    fileWriter.write(message + "\n");
                    // 空一行
                    fileWriter.write("\n");
                }
            }
            fileWriter.close();
            resultObject.put("code", 0);
            resultObject.put("message", "文件创建成功");
        } catch (Exception e) {
            e.printStackTrace();
            resultObject.put("code", 1);
            resultObject.put("message", "文件创建失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(resultObject);
    }

    /**
     * For a folder it first empties the folder through ScopedStorage.clearDirectory, then deletes
     * the now-empty folder itself. An image file is removed through ScopedStorage.deleteImage with
     * the context, and any other file through File.delete. Each outcome maps to code 0 or 1 with a
     * message naming the kind of item.
     */
    @JSMethod(uiThread = false)
    public void deleteFile(JSONObject options, JSCallback jsCallback) {
        JSONObject resultObject = new JSONObject();
        try {
            String path = options.getString("path");
            File file = new File(path);
            String message;
            if (file.exists()) {
                if (file.isDirectory()) {
                    // File.delete removes only empty folders, so the contents have to be cleared
                    // first. If clearing reports a nonzero code, the folder is left in place and
                    // the helper's message is passed on.
                    JSONObject result = ScopedStorage.clearDirectory(file, getContext());
                    if (result.getIntValue("code") == 0) {
                        boolean deleted = file.delete();
                        resultObject.put("code", deleted ? 0 : 1);
                        message = deleted ? "目录删除成功" : "目录删除失败";
                    } else {
                        resultObject.put("code", 1);
                        message = "目录清空失败：" + result.getString("message");
                    }
                } else {
                    // Images are sent to a context-aware helper instead of File.delete.
                    // isImageFile decides this from the path alone.
                    if (ScopedStorage.isImageFile(path)) {
                        boolean deleted = ScopedStorage.deleteImage(path, getContext());
                        resultObject.put("code", deleted ? 0 : 1);
                        message = deleted ? "图片删除成功" : "图片删除失败";
                    } else {
                        boolean deleted = file.delete();
                        resultObject.put("code", deleted ? 0 : 1);
                        message = deleted ? "文件删除成功" : "文件删除失败";
                    }
                }
            } else {
                resultObject.put("code", 2);
                message = "目录或文件不存在";
            }
            resultObject.put("message", message);
        } catch (Exception e) {
            e.printStackTrace();
            resultObject.put("code", 1);
            resultObject.put("message", "删除失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(resultObject);
    }

    /**
     * Chooses its route in the same way as copyFileAdvanced: the whole-tree grant, the
     * per-package-folder grant, or a plain File for paths outside the external non-app area. A
     * missing grant parks the call under the DELETE code, and onActivityResult reruns it. Under
     * Android/data, deletion goes through a DocumentFile and StorageFileHelper.deleteRecursively.
     */
    @JSMethod(uiThread = false)
    public void deleteFileAdvanced(JSONObject options, JSCallback jsCallback) {
        JSONObject resultObject = new JSONObject();
        try {
            String path = options.getString("path");
            boolean isAndroidDataDir = StorageFileHelper.isExternalNonAppPath(getContext(), path);
            boolean useSubdirectory = options.containsKey("useSubdirectory") && options.getBooleanValue("useSubdirectory");
            String message;
            if (isAndroidDataDir) {
                if (!ScopedStorage.requiresSubdirectoryAccess() && !useSubdirectory) {
                    if (!ScopedStorage.hasAndroidDataPermission(getContext())) {
                        ScopedStorage.requestAndroidDataPermission((Activity) getContext(), REQUEST_CODE_FOR_ANDROID_DATA_SUB_DELETE);
                        this.options = options;
                        this.jsCallback = jsCallback;
                        return;
                    } else {
                        // With the tree grant present, the path is opened directly as a
                        // document-tree URI.
                        Uri uri = Uri.parse(ScopedStorage.toSafUri(path));
                        DocumentFile documentFile = DocumentFile.fromTreeUri(getContext(), uri);
                        if (!documentFile.exists()) {
                            resultObject.put("code", 2);
                            resultObject.put("message", "目录或文件不存在");
                        } else {
                            // The kind of item has to be read before the delete, because afterward
                            // the document no longer exists to be asked. The message text depends
                            // on whether it was a folder or a file.
                            boolean isDirectory = documentFile.isDirectory();
                            boolean deleted = StorageFileHelper.deleteRecursively(documentFile);
                            resultObject.put("code", deleted ? 0 : 1);
                            message = isDirectory
                                    ? (deleted ? "目录删除成功" : "目录删除失败")
                                    : (deleted ? "文件删除成功" : "文件删除失败");
                            resultObject.put("message", message);
                        }
                    }
                } else {
                    String key;
                    Uri uri;
                    // The grant key is the package folder directly below Android/data, taken the
                    // same way as in copyFileAdvanced. For example,
                    // ".../Android/data/com.a.b/cache/t" gives the key "com.a.b".
                    String subPath = path.replaceFirst("/storage/emulated/0/Android/data/", "");
                    if (subPath.contains("/")) {
                        key = subPath.substring(0, subPath.indexOf("/"));
                        uri = ScopedStorage.pathToDocumentUri("/storage/emulated/0/Android/data/" + key, false);
                    } else {
                        key = subPath;
                        uri = ScopedStorage.pathToDocumentUri("/storage/emulated/0/Android/data/" + key, false);
                    }
                    String sourceUriString = ScopedStorage.checkOrRequestUriPermission(uri, (Activity) getContext(), null);
                    if (sourceUriString == null) {
                        ScopedStorage.checkOrRequestUriPermission(uri, (Activity) getContext(), REQUEST_CODE_FOR_ANDROID_DATA_SUB_DELETE);
                        this.options = options;
                        this.jsCallback = jsCallback;
                        return;
                    } else {
                        // This combines the granted tree URI with the document part of the path's
                        // URI, as the copy does for its source, so the delete runs through the
                        // package folder's grant.
                        String documentUriString = sourceUriString + ScopedStorage.pathToDocumentUri(path, false).toString().replaceFirst("content://com.android.externalstorage.documents", "");
                        Uri documentUri = Uri.parse(documentUriString);
                        DocumentFile documentFile = DocumentFile.fromTreeUri(getContext(), documentUri);
                        if (!documentFile.exists()) {
                            resultObject.put("code", 2);
                            resultObject.put("message", "目录或文件不存在");
                        } else {
                            boolean isDirectory = documentFile.isDirectory();
                            boolean deleted = StorageFileHelper.deleteRecursively(documentFile);
                            resultObject.put("code", deleted ? 0 : 1);
                            message = isDirectory
                                    ? (deleted ? "目录删除成功" : "目录删除失败")
                                    : (deleted ? "文件删除成功" : "文件删除失败");
                            resultObject.put("message", message);
                        }
                    }
                }
            } else {
                // Outside the external non-app area this does the same work as deleteFile: it
                // empties and then removes folders, sends images to the image helper, and calls
                // File.delete for everything else.
                File file = new File(path);
                if (!file.exists()) {
                    resultObject.put("code", 2);
                    resultObject.put("message", "目录或文件不存在");
                } else {
                    if (file.isDirectory()) {
                        JSONObject result = ScopedStorage.clearDirectory(file, getContext());
                        if (result.getIntValue("code") == 0) {
                            boolean deleted = file.delete();
                            resultObject.put("code", deleted ? 0 : 1);
                            message = deleted ? "目录删除成功" : "目录删除失败";
                            resultObject.put("message", message);
                        } else {
                            resultObject.put("code", 1);
                            // The helper's failure message is kept and prefixed here, so the
                            // caller can see why the folder could not be emptied.
                            message = result.getString("message");
                            resultObject.put("message", "目录清空失败：" + message);
                        }
                    } else {
                        if (ScopedStorage.isImageFile(path)) {
                            boolean deleted = ScopedStorage.deleteImage(path, getContext());
                            resultObject.put("code", deleted ? 0 : 1);
                            message = deleted ? "图片删除成功" : "图片删除失败";
                        } else {
                            boolean deleted = file.delete();
                            resultObject.put("code", deleted ? 0 : 1);
                            message = deleted ? "文件删除成功" : "文件删除失败";
                        }
                        resultObject.put("message", message);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            resultObject.put("code", 1);
            resultObject.put("message", "删除失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(resultObject);
    }

    /**
     * Removes one entry, named by deletedFileName, from the archive through ZipUtils.deleteEntry.
     * The helper's result object is returned as it is.
     */
    @JSMethod(uiThread = false)
    public void deleteFileInZip(JSONObject options, JSCallback jsCallback) {
        JSONObject resultObject = new JSONObject();
        try {
            String zipFilePath = options.getString("zipFilePath");
            String deletedFileName = options.getString("deletedFileName");
            resultObject = ZipUtils.deleteEntry(zipFilePath, deletedFileName);
        } catch (Exception e) {
            e.printStackTrace();
            resultObject.put("code", 1);
            resultObject.put("message", "删除失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(resultObject);
    }

    /**
     * Gathers the entry names into a list and removes them all in one ZipUtils.deleteEntries call.
     * A missing deletedFileNames array sends an empty list.
     */
    @JSMethod(uiThread = false)
    public void deleteFilesInZip(JSONObject options, JSCallback jsCallback) {
        JSONObject resultObject = new JSONObject();
        try {
            String zipFilePath = options.getString("zipFilePath");
            JSONArray deletedFileNamesJson = options.getJSONArray("deletedFileNames");
            ArrayList<String> deletedFileNames = new ArrayList<>();
            if (deletedFileNamesJson != null) {
                for (int i = 0; i < deletedFileNamesJson.size(); i++) {
                    deletedFileNames.add(deletedFileNamesJson.getString(i));
                }
            }
            resultObject = ZipUtils.deleteEntries(zipFilePath, deletedFileNames);
        } catch (Exception e) {
            e.printStackTrace();
            resultObject.put("code", 1);
            resultObject.put("message", "删除失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(resultObject);
    }

    /**
     * Unpacks zipFilePath into dirPath through ZipUtils.unzip. password and rename are passed
     * through, and each is null when absent.
     */
    @JSMethod(uiThread = false)
    public void extractFile(JSONObject options, JSCallback jsCallback) {
        JSONObject resultObject = new JSONObject();
        try {
            String zipFilePath = options.getString("zipFilePath");
            String dirPath = options.getString("dirPath");
            String password = options.containsKey("password") ? options.getString("password") : null;
            String rename = options.containsKey("rename") ? options.getString("rename") : null;
            resultObject = ZipUtils.unzip(zipFilePath, dirPath, password, rename);
        } catch (Exception e) {
            e.printStackTrace();
            resultObject.put("code", 1);
            resultObject.put("message", "解压失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(resultObject);
    }

    /**
     * Reads the file at filePath and returns its bytes in data as a single Base64 string, using
     * the basic java.util.Base64 encoder, which adds no line breaks. A missing or unreadable file
     * throws, and the catch reports code 1.
     */
    @JSMethod(uiThread = false)
    public void getBase64Data(JSONObject options, JSCallback jsCallback) {
        JSONObject resultObject = new JSONObject();
        try {
            String filePath = options.getString("filePath");
            InputStream inputStream = new FileInputStream(filePath);
            byte[] bytes = new byte[inputStream.available()];
            inputStream.read(bytes);
            inputStream.close();
            String data = Base64.getEncoder().encodeToString(bytes);
            resultObject.put("code", 0);
            resultObject.put("message", "转换成功");
            resultObject.put("data", data);
        } catch (Exception e) {
            e.printStackTrace();
            resultObject.put("code", 1);
            resultObject.put("message", "转换失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(resultObject);
    }

    /**
     * When path is a folder, this lists its direct children. When path is a file, it lists the
     * file's parent folder instead, so the file appears together with its siblings. An unreadable
     * folder gives a null array, which yields an empty list with code 0. A file with no parent
     * makes requireNonNull throw, which is reported as code 1.
     */
    @JSMethod(uiThread = false)
    public void getFileList(JSONObject options, JSCallback jsCallback) {
        JSONObject resultObject = new JSONObject();
        try {
            String path = options.getString("path");
            File file = new File(path);
            if (file.exists()) {
                File[] files = file.isDirectory() ? file.listFiles() : Objects.requireNonNull(file.getParentFile()).listFiles();
                ArrayList<FileBean> fileList = new ArrayList<>();
                if (files != null) {
                    for (File f : files) {
                        FileBean fileBean = StorageFileHelper.toFileBean(f);
                        fileList.add(fileBean);
                    }
                }
                resultObject.put("code", 0);
                resultObject.put("message", "读取成功");
                resultObject.put("data", fileList);
            } else {
                resultObject.put("code", 2);
                resultObject.put("message", "目录或文件不存在");
            }
        } catch (Exception e) {
            e.printStackTrace();
            resultObject.put("code", 1);
            resultObject.put("message", "读取失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(resultObject);
    }

    /**
     * Picks one of three routes. With per-folder access (required by the platform or asked for
     * through useSubdirectory), it lists the package folder names at the data or obb root, reads
     * through a folder grant inside restricted Android folders, or reads plain files everywhere
     * else. In whole-tree mode, non-app external paths are read through the Android/data helpers
     * or SAF. All other paths are read with java.io. deep asks for a recursive list. Unlike
     * getFileList, every route here reports an empty result as code 1.
     */
    @JSMethod(uiThread = false)
    public void getFileListAdvanced(JSONObject options, JSCallback jsCallback) {
        JSONObject resultObject = new JSONObject();
        try {
            String path = options.getString("path");
            boolean deep = options.containsKey("deep") && options.getBooleanValue("deep");
            boolean useSubdirectory = options.containsKey("useSubdirectory") && options.getBooleanValue("useSubdirectory");
            if (ScopedStorage.requiresSubdirectoryAccess() || useSubdirectory) {
                // This flag is false for paths inside this app's own external data folder. Such
                // paths skip the grant branch below and fall through to plain File listing.
                boolean isAndroidDataSubDirectory = !path.contains(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getContext().getPackageName());
                // At the data or obb root, only the package folder names returned by the helper
                // are used. A name is kept only when a File with that name exists under path.
                if (StorageUtils.androidDataDir.equals(path) || StorageUtils.androidObbDir.equals(path)) {
                    List<String> subDirs = ScopedStorage.listAndroidDataSubdirectoryNames(getContext());
                    ArrayList<FileBean> fileList = new ArrayList<>();
                    for (int i = 0; i < subDirs.size(); i++) {
                        File file = new File(path, subDirs.get(i));
                        if (file.exists()) {
                            FileBean fileBean = StorageFileHelper.toAndroidDataFileBean(getContext(), file);
                            fileList.add(fileBean);
                        }
                    }
                    // An empty list, for example from a folder that exists but has no entries, is
                    // reported as code 1 with the "could not read data" message, not as code 0.
                    if (fileList.toArray().length > 0) {
                        resultObject.put("code", 0);
                        resultObject.put("message", "读取成功");
                    } else {
                        resultObject.put("code", 1);
                        resultObject.put("message", "读取失败：无法读取到数据");
                    }
                    resultObject.put("data", fileList);
                }
                else if ((ScopedStorage.isAndroidDataRestricted() && StorageUtils.isInAndroidDir(path, 114) && isAndroidDataSubDirectory) || (ScopedStorage.isAndroidDataRestricted() && StorageUtils.isInAndroidDir(path, 115))) {
                    String key;
                    Uri uri;
                    // isInAndroidDir(path, 115) selects the obb root as the base, and otherwise
                    // the data root is used. The first folder below that base is the grant key.
                    // For example, "<obb root>/com.a.b/main" gives the key "com.a.b".
                    String androidDir = StorageUtils.isInAndroidDir(path, 115) ? StorageUtils.androidObbDir : StorageUtils.androidDataDir;
                    String subPath = path.replaceFirst(androidDir + "/", "");
                    if (subPath.contains("/")) {
                        key = subPath.substring(0, subPath.indexOf("/"));
                        uri = ScopedStorage.pathToDocumentUri(androidDir + "/" + key, false);
                    } else {
                        key = subPath;
                        uri = ScopedStorage.pathToDocumentUri(androidDir + "/" + key, false);
                    }
                    String targetUriString = ScopedStorage.checkOrRequestUriPermission(uri, (Activity) getContext(), null);
                    if (targetUriString == null) {
                        // A missing grant parks the call under the GET code. After the grant,
                        // onActivityResult reruns this method with the same options.
                        ScopedStorage.checkOrRequestUriPermission(uri, (Activity) getContext(), REQUEST_CODE_FOR_ANDROID_DATA_SUB_GET);
                        this.options = options;
                        this.jsCallback = jsCallback;
                        return;
                    } else {
                        // The helper receives the granted tree URI and the deep flag, and lists
                        // path through that grant.
                        List<FileBean> fileList = StorageFileHelper.listDocumentFileBeans(getContext(), path, targetUriString, deep);
                        if (fileList.toArray().length > 0) {
                            resultObject.put("code", 0);
                            resultObject.put("message", "读取成功");
                        } else {
                            resultObject.put("code", 1);
                            resultObject.put("message", "读取失败：无法读取到数据");
                        }
                        resultObject.put("data", fileList);
                    }
                } else {
                    File file = new File(path);
                    if (!file.exists()) {
                        resultObject.put("code", 2);
                        resultObject.put("message", "目录或文件不存在");
                    } else {
                        // As in getFileList, a file path lists its parent folder. With deep, each
                        // child is expanded by listFileBeans and the results are flattened into
                        // one list. Without deep, each child becomes a single bean.
                        File[] files = file.isDirectory() ? file.listFiles() : Objects.requireNonNull(file.getParentFile()).listFiles();
                        ArrayList<FileBean> fileList = new ArrayList<>();
                        if (deep) {
                            for (File f : files) {
                                List<FileBean> fileBeanChildren = StorageFileHelper.listFileBeans(f);
                                fileList.addAll(fileBeanChildren);
                            }
                        } else {
                            for (File f : files) {
                                FileBean fileBean = StorageFileHelper.toFileBean(f);
                                fileList.add(fileBean);
                            }
                        }
                        if (fileList.toArray().length > 0) {
                            resultObject.put("code", 0);
                            resultObject.put("message", "读取成功");
                        } else {
                            resultObject.put("code", 1);
                            resultObject.put("message", "读取失败：无法读取到数据");
                        }
                        resultObject.put("data", fileList);
                    }
                }
            } else if (StorageFileHelper.isExternalNonAppPath(getContext(), path)) {
                if (!deep) {
                    ArrayList<FileBean> fileList = new ArrayList<>();
                    for (File f : ScopedStorage.listAndroidDataFiles(getContext(), path)) {
                        FileBean fileBean = StorageFileHelper.toAndroidDataFileBean(getContext(), f);
                        fileList.add(fileBean);
                    }
                    if (fileList.toArray().length > 0) {
                        resultObject.put("code", 0);
                        resultObject.put("message", "读取成功");
                    } else {
                        resultObject.put("code", 1);
                        resultObject.put("message", "读取失败：无法读取到数据");
                    }
                    resultObject.put("data", fileList);
                } else {
                    DocumentFile documentFile = DocumentFile.fromTreeUri(getContext(), Uri.parse(ScopedStorage.toSafUri(path)));
                    if (documentFile.exists()) {
                        if (!documentFile.isDirectory()) {
                            // A file path is swapped for its parent document, so the listing shows
                            // the file together with its siblings, as in the other routes.
                            documentFile = Objects.requireNonNull(documentFile.getParentFile());
                        }
                        DocumentFile[] documentFiles = documentFile.listFiles();
                        ArrayList<FileBean> fileList = new ArrayList<>();
                        for (DocumentFile child : documentFiles) {
                            // buildFileBeans may return several beans for one child, and they are
                            // all flattened into fileList.
                            fileList.addAll(StorageFileHelper.buildFileBeans(getContext(), child));
                        }
                        if (fileList.toArray().length > 0) {
                            resultObject.put("code", 0);
                            resultObject.put("message", "读取成功");
                        } else {
                            resultObject.put("code", 1);
                            resultObject.put("message", "读取失败：无法读取到数据");
                        }
                        resultObject.put("data", fileList);
                    } else {
                        resultObject.put("code", 2);
                        resultObject.put("message", "目录或文件不存在");
                    }
                }
            } else {
                // For a path outside the Android/data area this does the same listing as the plain
                // route above, including the deep expansion and the rule that an empty result is
                // code 1.
                File file = new File(path);
                if (!file.exists()) {
                    resultObject.put("code", 2);
                    resultObject.put("message", "目录或文件不存在");
                } else {
                    File[] files = file.isDirectory() ? file.listFiles() : Objects.requireNonNull(file.getParentFile()).listFiles();
                    ArrayList<FileBean> fileList = new ArrayList<>();
                    if (deep) {
                        for (File f : files) {
                            List<FileBean> fileBeanChildren = StorageFileHelper.listFileBeans(f);
                            fileList.addAll(fileBeanChildren);
                        }
                    } else {
                        for (File f : files) {
                            FileBean fileBean = StorageFileHelper.toFileBean(f);
                            fileList.add(fileBean);
                        }
                    }
                    if (fileList.toArray().length > 0) {
                        resultObject.put("code", 0);
                        resultObject.put("message", "读取成功");
                    } else {
                        resultObject.put("code", 1);
                        resultObject.put("message", "读取失败：无法读取到数据");
                    }
                    resultObject.put("data", fileList);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            resultObject.put("code", 1);
            resultObject.put("message", "读取失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(resultObject);
    }

    /**
     * On Android R and later, when the app lacks all-files access, this opens the settings screen
     * for granting it, and the reply then comes from onActivityResult. On earlier versions, or
     * when access is already held, it answers hasPermission true at once.
     */
    @JSMethod(uiThread = true)
    public void getFileManagePermission(JSCallback jsCallback) {
        // 检查是否需要授权
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            // The "package:" data URI opens the settings page for this app. For example,
            // "package:com.a.b" opens the page for com.a.b.
            intent.setData(Uri.parse("package:" + getContext().getPackageName()));
            this.jsCallback = jsCallback;
            ((Activity) getContext()).startActivityForResult(intent, REQUEST_CODE_FOR_FILE_MANAGE);
        } else {
            JSONObject resultObject = new JSONObject();
            resultObject.put("hasPermission", true);
            jsCallback.invoke(resultObject);
        }
    }

    /**
     * Builds the same view intent that openFile starts when it has no app list, then asks
     * PackageManager which activities can handle it. The reply lists each handler by package name
     * and activity name. openFile expects each item of its openApps array to carry packageName and
     * activityName.
     */
    @JSMethod(uiThread = true)
    public void getOpenApps(JSONObject options, JSCallback jsCallback) {
        JSONObject resultObject = new JSONObject();
        try {
            String filePath = options.getString("filePath");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // 启动新的 activity 的标识
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // 赋予该 URI 的临时访问权限
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri data = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String authority = getContext().getPackageName() + ".provider";
                data = FileProvider.getUriForFile(getContext(), authority, new File(filePath));
            } else {
                data = Uri.fromFile(new File(filePath));
            }
            // The MIME type is derived from the file extension. Handlers are matched on both the
            // data URI and this type.
            String type = ScopedStorage.getMimeType(ScopedStorage.getFileExtension(filePath));
            intent.setDataAndType(data, type);
            PackageManager packageManager = getContext().getPackageManager();
            List<ResolveInfo> resolveInfoListForImplicit = packageManager.queryIntentActivities(intent, 0);
            ArrayList<ShareAppBean> shareAppList = new ArrayList<>();
            for (ResolveInfo resolveInfo : resolveInfoListForImplicit) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                ShareAppBean shareAppBean = new ShareAppBean(activityInfo.packageName, activityInfo.name);
                shareAppList.add(shareAppBean);
            }
            resultObject.put("code", 0);
            resultObject.put("message", "获取成功");
            resultObject.put("data", shareAppList);
        } catch (Exception e) {
            e.printStackTrace();
            resultObject.put("code", 1);
            resultObject.put("message", "获取成功：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(resultObject);
    }

    /**
     * Maps type to a folder path: 0 is the external storage root, 1 is this app's folder under
     * Android/data, 2 to 7 are the public Documents, Download, DCIM, Pictures, Movies and Music
     * folders, and 8 is the helper's extra public path. type defaults to 0 when absent. Any other
     * value leaves path as an empty string, still with code 0.
     */
    @JSMethod(uiThread = false)
    public void getPublicPath(JSONObject options, JSCallback jsCallback) {
        JSONObject resultObject = new JSONObject();
        try {
            int type = options.containsKey("type") ? options.getIntValue("type") : 0;
            String path = "";
            switch (type) {
                case 0:
                    path = Environment.getExternalStorageDirectory().getPath();
                    break;
                case 1:
                    // This path is assembled from strings: the external root plus "/Android/data/"
                    // plus the package name. For example, it gives "<root>/Android/data/com.a.b".
                    path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getContext().getPackageName();
                    break;
                case 2:
                    path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath();
                    break;
                case 3:
                    path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
                    break;
                case 4:
                    path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath();
                    break;
                case 5:
                    path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath();
                    break;
                case 6:
                    path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath();
                    break;
                case 7:
                    path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
                    break;
                case 8:
                    path = ScopedStorage.getExtraPublicPath();
                    break;
            }
            resultObject.put("code", 0);
            resultObject.put("message", "获取成功");
            resultObject.put("data", path);
        } catch (Exception e) {
            e.printStackTrace();
            resultObject.put("code", 1);
            resultObject.put("message", "获取失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(resultObject);
    }

    /**
     * Works like getOpenApps, but for a send intent. The file goes in EXTRA_STREAM and only the
     * MIME type is set, so handlers are matched by type, not by a data URI.
     */
    @JSMethod(uiThread = true)
    public void getShareApps(JSONObject options, JSCallback jsCallback) {
        JSONObject resultObject = new JSONObject();
        try {
            String filePath = options.getString("filePath");
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // 启动新的 activity 的标识
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // 赋予该 URI 的临时访问权限
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri data = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String authority = getContext().getPackageName() + ".provider";
                data = FileProvider.getUriForFile(getContext(), authority, new File(filePath));
            } else {
                data = Uri.fromFile(new File(filePath));
            }
            String type = ScopedStorage.getMimeType(ScopedStorage.getFileExtension(filePath));
            intent.putExtra(Intent.EXTRA_STREAM, data);
            // For ACTION_SEND the URI travels as an extra, so setType alone decides which
            // activities PackageManager returns.
            intent.setType(type);
            PackageManager packageManager = getContext().getPackageManager();
            List<ResolveInfo> resolveInfoListForImplicit = packageManager.queryIntentActivities(intent, 0);
            ArrayList<ShareAppBean> shareAppList = new ArrayList<>();
            for (ResolveInfo resolveInfo : resolveInfoListForImplicit) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                ShareAppBean shareAppBean = new ShareAppBean(activityInfo.packageName, activityInfo.name);
                shareAppList.add(shareAppBean);
            }
            resultObject.put("code", 0);
            resultObject.put("message", "获取成功");
            resultObject.put("data", shareAppList);
        } catch (Exception e) {
            e.printStackTrace();
            resultObject.put("code", 1);
            resultObject.put("message", "获取成功：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(resultObject);
    }

    /**
     * Opens the system folder picker with the initial location set to dirPath, assuming dirPath is
     * under Android/data on primary storage. The picker is started with startActivity, not
     * startActivityForResult, so the user's choice does not come back to onActivityResult. Code 0
     * only means that the picker was opened.
     */
    @JSMethod(uiThread = true)
    public void openDirectoryBySAF(JSONObject options, JSCallback jsCallback) {
        JSONObject resultObject = new JSONObject();
        try {
            String dirPath = options.getString("dirPath");
            // A single trailing slash is dropped, so no empty path segment ends up in the document
            // id.
            int endIndex = dirPath.length();
            if(dirPath.endsWith("/")) {
                //如果是 / 结尾
                endIndex = dirPath.length() - 1;
            }
            String documentId = dirPath.substring(0 , endIndex);
            // For example, "/storage/emulated/0/Android/data/com.a.b/" becomes
            // "Android/data/com.a.b" and then "Android%2Fdata%2Fcom.a.b". The URI becomes
            // ".../tree/primary%3AAndroid%2Fdata/document/primary%3AAndroid%2Fdata%2Fcom.a.b",
            // where %3A and %2F are the percent-encoded ':' and '/'.
            documentId = documentId.replace("/storage/emulated/0/", "");
            documentId = documentId.replace("/", "%2F");
            Uri uri = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3A" + documentId);
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            // 临时写读外部存储的权限
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            // EXTRA_INITIAL_URI is honoured only from Android O. On older versions the picker
            // opens at its default location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
            }
            getContext().startActivity(intent);
            resultObject.put("code", 0);
            resultObject.put("message", "打开成功");
        } catch (Exception e) {
            e.printStackTrace();
            resultObject.put("code", 1);
            resultObject.put("message", "打开失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(resultObject);
    }

    /**
     * Moves by copying first and then deleting the source with plain java.io checks. The copy
     * follows copyFile's naming rules without returnPath. The source is removed only after the
     * copy reports code 0. A folder source is emptied with clearDirectory and then deleted. The
     * messages tell apart a failed copy (nothing deleted), a failed delete after a good copy, and
     * a failed clearing.
     */
    @JSMethod(uiThread = false)
    public void moveFile(JSONObject options, JSCallback jsCallback) {
        JSONObject resultObject = new JSONObject();
        try {
            String fromPath = options.getString("fromPath");
            String toPath = options.getString("toPath");
            String rename = options.containsKey("rename") ? options.getString("rename") : null;
            boolean overwrite = options.containsKey("overwrite") && options.getBooleanValue("overwrite");
            File fromFile = new File(fromPath);
            File toFile = new File(toPath);
            // The target folder is created before the source is checked, so it can remain as an
            // empty folder even when the reply is code 2.
            if (!toFile.exists()) {
                toFile.mkdirs();
            }
            String message;
            if (fromFile.exists()) {
                if (fromFile.isDirectory()) {
                    // 如果是文件夹，先复制，然后删除源文件夹
                    JSONObject result;
                    if (rename != null && !rename.equals("")) {
                        result = ScopedStorage.copyDirectory(fromPath, toPath + "/" + rename, overwrite);
                    } else {
                        result = ScopedStorage.copyDirectory(fromPath, toPath + "/" + fromFile.getName(), overwrite);
                    }
                    // Removing the source only after a successful copy means a failed copy never
                    // loses data. A failure there leaves the source untouched and passes the copy
                    // message on.
                    if (result.getIntValue("code") == 0) {
                        result = ScopedStorage.clearDirectory(fromFile, getContext());
                        if (result.getIntValue("code") == 0) {
                            boolean deleted = fromFile.delete();
                            resultObject.put("code", deleted ? 0 : 1);
                            message = deleted ? "移动成功" : "移动失败：复制成功，删除失败";
                        } else {
                            resultObject.put("code", 1);
                            // The copy has succeeded but the source could not be emptied, so the
                            // reply is code 1 with a message that says the move went through but
                            // the source folder was not cleared.
                            message = "移动成功，源目录清空失败：" + result.getString("message");
                        }
                    } else {
                        resultObject.put("code", 1);
                        message = "移动失败：" + result.getString("message") + "，未做删除操作";
                    }
                } else {
                    // 如果是文件，先复制，然后删除源文件
                    JSONObject result;
                    if (rename != null && !rename.equals("")) {
                        result = ScopedStorage.copyFileRenamed(fromPath, toPath, rename, overwrite);
                    } else {
                        result = ScopedStorage.copyFile(fromPath, toPath, overwrite);
                    }
                    if (result.getIntValue("code") == 0) {
                        // File.delete reports failure as false instead of throwing. A file that
                        // was copied but could not be deleted therefore gets code 1 and exists in
                        // both places.
                        boolean deleted = fromFile.delete();
                        resultObject.put("code", deleted ? 0 : 1);
                        message = deleted ? "移动成功" : "移动失败：复制成功，删除失败";
                    } else {
                        resultObject.put("code", 1);
                        message = "移动失败：" + result.getString("message") + "，未做删除操作";
                    }
                }
            } else {
                resultObject.put("code", 2);
                message = "目录或文件不存在";
            }
            resultObject.put("message", message);
        } catch (Exception e) {
            e.printStackTrace();
            resultObject.put("code", 1);
            resultObject.put("message", "移动失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(resultObject);
    }

    /**
     * Takes persistent read/write permission on any tree URI the user granted, then either reports
     * back or reruns the stored request. On the rerun paths a cancel or denial is answered with
     * code 1 instead of a rerun.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The superclass is given the result first, before this module matches its own request
        // codes.
        super.onActivityResult(requestCode, resultCode, data);
        // takePersistableUriPermission keeps the chosen folder's grant across restarts.
        // hasPermission reflects only whether the picker returned RESULT_OK, not which folder the
        // user picked.
        if (requestCode == REQUEST_CODE_FOR_ANDROID_DATA) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                if (uri != null) {
                    // The requested flags must be among those the grant offered, otherwise the
                    // content resolver throws. Read and write together match what the Advanced
                    // methods need for copying and deleting.
                    int modeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                    getContext().getContentResolver().takePersistableUriPermission(uri, modeFlags);
                }
            }
            JSONObject resultObject = new JSONObject();
            boolean hasPermission = resultCode == RESULT_OK;
            resultObject.put("hasPermission", hasPermission);
            this.jsCallback.invoke(resultObject);
        } else if (requestCode == REQUEST_CODE_FOR_FILE_MANAGE) {
            JSONObject resultObject = new JSONObject();
            // The settings screen's result code is not used. Access is read again from the system,
            // so the reply reflects the actual state.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                boolean hasPermission = Environment.isExternalStorageManager();
                resultObject.put("hasPermission", hasPermission);
            }
            this.jsCallback.invoke(resultObject);
        } else if (resultCode != RESULT_OK && requestCode >= REQUEST_CODE_FOR_ANDROID_DATA_SUB_GET && requestCode <= REQUEST_CODE_FOR_ANDROID_DATA_SUB_READ) {
            // 用户取消或拒绝授权：答复调用方，不再重新请求
            // The rerun branches below are therefore only reached with RESULT_OK.
            JSONObject resultObject = new JSONObject();
            resultObject.put("code", 1);
            resultObject.put("message", "授权被拒绝");
            this.jsCallback.invoke(resultObject);
        } else if (requestCode == REQUEST_CODE_FOR_ANDROID_DATA_SUB_GET) {
            Uri uri = data.getData();
            if (uri != null) {
                int modeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                getContext().getContentResolver().takePersistableUriPermission(uri, modeFlags);
            }
            // The rerun repeats the grant check from the start. If the user picked a folder other
            // than the one needed, the check fails again and a new prompt is launched.
            this.getFileListAdvanced(this.options, this.jsCallback);
        } else if (requestCode == REQUEST_CODE_FOR_ANDROID_DATA_SUB_COPY) {
            Uri uri = data.getData();
            if (uri != null) {
                int modeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                getContext().getContentResolver().takePersistableUriPermission(uri, modeFlags);
            }
            // The whole copy starts over, including the target phase. A copy whose source also
            // lacks a grant therefore comes back here a second time.
            this.copyFileAdvanced(this.options, this.jsCallback);
        } else if (requestCode == REQUEST_CODE_FOR_ANDROID_DATA_SUB_DELETE) {
            Uri uri = data.getData();
            if (uri != null) {
                int modeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                getContext().getContentResolver().takePersistableUriPermission(uri, modeFlags);
            }
            this.deleteFileAdvanced(this.options, this.jsCallback);
        } else if (requestCode == REQUEST_CODE_FOR_ANDROID_DATA_SUB_READ) {
            Uri uri = data.getData();
            if (uri != null) {
                int modeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                getContext().getContentResolver().takePersistableUriPermission(uri, modeFlags);
            }
            // After the rerun, readFileAdvanced finds the grant in place and goes on to the actual
            // read.
            this.readFileAdvanced(this.options, this.jsCallback);
        }
    }

    /**
     * With a non-empty openApps list, this builds one explicit view intent per listed activity and
     * shows them in a chooser. Without the list, it starts a single implicit view intent directly,
     * with no chooser. In both cases, code 0 means only that an activity launch was requested, not
     * that the file was opened.
     */
    @JSMethod(uiThread = true)
    public void openFile(JSONObject options, JSCallback jsCallback) {
        JSONObject resultObject = new JSONObject();
        try {
            String filePath = options.getString("filePath");
            JSONArray openApps = options.containsKey("openApps") ? options.getJSONArray("openApps") : null;
            // The isEmpty check protects remove(0) below, which would throw on an empty list.
            if (openApps != null && !openApps.isEmpty()) {
                ArrayList<Intent> intentList = new ArrayList<>();
                List<JSONObject> openAppList = openApps.toJavaList(JSONObject.class);
                for (JSONObject openApp : openAppList) {
                    String packageName = openApp.getString("packageName");
                    String className = openApp.getString("activityName");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // 启动新的 activity 的标识
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // 赋予该 URI 的临时访问权限
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri data = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        String authority = getContext().getPackageName() + ".provider";
                        data = FileProvider.getUriForFile(getContext(), authority, new File(filePath));
                    } else {
                        data = Uri.fromFile(new File(filePath));
                    }
                    String type = ScopedStorage.getMimeType(ScopedStorage.getFileExtension(filePath));
                    intent.setDataAndType(data, type);
                    // setClassName pins each intent to one specific activity, so the chooser
                    // offers exactly the apps the caller listed.
                    intent.setClassName(packageName, className);
                    intentList.add(intent);
                }
                // The first listed app becomes the chooser's target. The remaining intents are
                // added as extra entries through EXTRA_INITIAL_INTENTS, which takes a Parcelable
                // array, hence the toArray call below.
                Intent chooserIntent = Intent.createChooser(intentList.remove(0), "打开文件");
                // 设置列表内容
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
                getContext().startActivity(chooserIntent);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // 启动新的 activity 的标识
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // 赋予该 URI 的临时访问权限
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri data = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String authority = getContext().getPackageName() + ".provider";
                    data = FileProvider.getUriForFile(getContext(), authority, new File(filePath));
                } else {
                    data = Uri.fromFile(new File(filePath));
                }
                String type = ScopedStorage.getMimeType(ScopedStorage.getFileExtension(filePath));
                intent.setDataAndType(data, type);
                // FLAG_ACTIVITY_NEW_TASK was set above, so this launch works even when the context
                // is not an Activity.
                getContext().startActivity(intent);
            }
            resultObject.put("code", 0);
            resultObject.put("message", "调用成功");
        } catch (Exception e) {
            e.printStackTrace();
            resultObject.put("code", 1);
            resultObject.put("message", "调用失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(resultObject);
    }

    /**
     * Checks the grant first, in the same way as the other Advanced methods but under the READ
     * code. When the grant is present it reads through ZipUtils. type 0 returns the whole file,
     * type 1 returns one line (row, 1-based, default 1), and type 2 returns the lines startLine to
     * endLine inclusive (defaults 1 and 2). returnType 1 returns a list, and any other value
     * returns a string. A row or range past the end gives an empty result that still has code 0.
     */
    @JSMethod(uiThread = false)
    public void readFileAdvanced(JSONObject options, JSCallback jsCallback) {
        JSONObject resultObject = new JSONObject();
        try {
            String path = options.getString("path");
            boolean useSubdirectory = options.containsKey("useSubdirectory") && options.getBooleanValue("useSubdirectory");
            boolean isAndroidDataDir = StorageFileHelper.isExternalNonAppPath(getContext(), path);
            if (isAndroidDataDir) {
                // In whole-tree mode this only checks the grant. Once the grant is present,
                // control falls through to the read code below, which reads the path itself.
                if (!ScopedStorage.requiresSubdirectoryAccess() && !useSubdirectory) {
                    if (!ScopedStorage.hasAndroidDataPermission(getContext())) {
                        ScopedStorage.requestAndroidDataPermission((Activity) getContext(), REQUEST_CODE_FOR_ANDROID_DATA_SUB_READ);
                        this.options = options;
                        this.jsCallback = jsCallback;
                        return;
                    }
                } else {
                    String subPath = path.replaceFirst("/storage/emulated/0/Android/data/", "");
                    // In per-folder mode the path is expected to lie below a package folder. For
                    // example, ".../Android/data/com.a.b/files/log.txt" gives a grant URI for
                    // ".../Android/data/com.a.b".
                    Uri uri = ScopedStorage.pathToDocumentUri("/storage/emulated/0/Android/data/" + subPath.substring(0, subPath.indexOf("/")), false);
                    String targetUriString = ScopedStorage.checkOrRequestUriPermission(uri, (Activity) getContext(), null);
                    if (targetUriString == null) {
                        ScopedStorage.checkOrRequestUriPermission(uri, (Activity) getContext(), REQUEST_CODE_FOR_ANDROID_DATA_SUB_READ);
                        this.options = options;
                        this.jsCallback = jsCallback;
                        return;
                    }
                }
            }
            int type = options.containsKey("type") ? options.getIntValue("type") : 0;
            int returnType = options.containsKey("returnType") ? options.getIntValue("returnType") : 0;
            if (type == 1) {
                // row comes back as a boxed Integer from getInteger and is unboxed when compared
                // with the line count.
                Integer row = options.containsKey("row") ? options.getInteger("row") : 1;
                if (returnType == 1) {
                    ArrayList<String> messages = ZipUtils.readLines(getContext(), path, useSubdirectory);
                    ArrayList<String> results = new ArrayList<>();
                    if (messages.size() >= row) {
                        // Lines are 1-based. With lines ["a","b","c"], row 2 reads index 1 and
                        // gives "b".
                        results.add(messages.get(row-1));
                    }
                    resultObject.put("code", 0);
                    resultObject.put("message", "读取成功");
                    resultObject.put("data", results);
                } else {
                    ArrayList<String> messages = ZipUtils.readLines(getContext(), path, useSubdirectory);
                    String result = "";
                    if (messages.size() >= row) {
                        result = String.valueOf(messages.get(row-1));
                    }
                    resultObject.put("code", 0);
                    resultObject.put("message", "读取成功");
                    resultObject.put("data", result);
                }
            } else if (type == 2) {
                Integer startLine = options.containsKey("startLine") ? options.getInteger("startLine") : 1;
                Integer endLine = options.containsKey("endLine") ? options.getInteger("endLine") : 2;
                if (returnType == 1) {
                    ArrayList<String> messages = ZipUtils.readLines(getContext(), path, useSubdirectory);
                    ArrayList<String> results = new ArrayList<>();
                    // The whole range has to fit inside the file. With 3 lines, endLine 3 works,
                    // but endLine 4 gives an empty result. A startLine larger than endLine also
                    // gives an empty result.
                    if (messages.size() >= endLine) {
                        for (int i = startLine; i <= endLine; i++) {
                            results.add(messages.get(i-1));
                        }
                    }
                    resultObject.put("code", 0);
                    resultObject.put("message", "读取成功");
                    resultObject.put("data", results);
                } else {
                    ArrayList<String> messages = ZipUtils.readLines(getContext(), path, useSubdirectory);
                    StringBuilder result = new StringBuilder();
                    if (messages.size() >= endLine) {
                        for (int i = startLine; i <= endLine; i++) {
                            // The lines are joined with no separator. With lines ["a","b","c"],
                            // startLine 2 and endLine 3 give "bc".
                            result.append(messages.get(i-1));
                        }
                    }
                    resultObject.put("code", 0);
                    resultObject.put("message", "读取成功");
                    resultObject.put("data", String.valueOf(result));
                }
            } else {
                if (returnType == 1) {
                    ArrayList<String> messages = ZipUtils.readLines(getContext(), path, useSubdirectory);
                    resultObject.put("code", 0);
                    resultObject.put("message", "读取成功");
                    resultObject.put("data", messages);
                } else {
                    // For the whole file as a string, a separate text reader is used instead of
                    // joining lines, so the file's own line breaks are kept as the helper returns
                    // them.
                    String message = ZipUtils.readText(getContext(), path, useSubdirectory);
                    resultObject.put("code", 0);
                    resultObject.put("message", "读取成功");
                    resultObject.put("data", message);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            resultObject.put("code", 1);
            resultObject.put("message", "读取失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(resultObject);
    }

    /**
     * Renames or moves the item with File.renameTo. That call reports failure as false instead of
     * throwing, so a refused rename becomes code 1. A missing oldPath gets code 2.
     */
    @JSMethod(uiThread = false)
    public void renameFile(JSONObject options, JSCallback jsCallback) {
        JSONObject resultObject = new JSONObject();
        try {
            String oldPath = options.getString("oldPath");
            String newPath = options.getString("newPath");
            File oldFile = new File(oldPath);
            File newFile = new File(newPath);
            String message;
            if (oldFile.exists()) {
                boolean renamed = oldFile.renameTo(newFile);
                resultObject.put("code", renamed ? 0 : 1);
                message = renamed ? "重命名成功" : "重命名失败";
            } else {
                resultObject.put("code", 2);
                message = "目录或文件不存在";
            }
            resultObject.put("message", message);
        } catch (Exception e) {
            e.printStackTrace();
            resultObject.put("code", 1);
            resultObject.put("message", "重命名失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(resultObject);
    }

    /**
     * Renames a single archive entry from oldFileName to newFileName through ZipUtils.renameEntry
     * and returns the helper's result object.
     */
    @JSMethod(uiThread = false)
    public void renameFileInZip(JSONObject options, JSCallback jsCallback) {
        JSONObject resultObject = new JSONObject();
        try {
            String zipFilePath = options.getString("zipFilePath");
            String oldFileName = options.getString("oldFileName");
            String newFileName = options.getString("newFileName");
            resultObject = ZipUtils.renameEntry(zipFilePath, oldFileName, newFileName);
        } catch (Exception e) {
            e.printStackTrace();
            resultObject.put("code", 1);
            resultObject.put("message", "重命名失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(resultObject);
    }

    /**
     * Builds a map from old entry names to new names and renames them all in one
     * ZipUtils.renameEntries call. If an oldFileName appears twice, the later newFileName replaces
     * the earlier one in the map. A missing fileNames array sends an empty map.
     */
    @JSMethod(uiThread = false)
    public void renameFilesInZip(JSONObject options, JSCallback jsCallback) {
        JSONObject resultObject = new JSONObject();
        try {
            String zipFilePath = options.getString("zipFilePath");
            JSONArray fileNamesJson = options.getJSONArray("fileNames");
            ArrayMap<String, String> fileNames = new ArrayMap<>();
            if (fileNamesJson != null) {
                List<JSONObject> fileNameList = fileNamesJson.toJavaList(JSONObject.class);
                for (JSONObject fileName : fileNameList) {
                    String oldFileName = fileName.getString("oldFileName");
                    String newFileName = fileName.getString("newFileName");
                    fileNames.put(oldFileName, newFileName);
                }
            }
            resultObject = ZipUtils.renameEntries(zipFilePath, fileNames);
        } catch (Exception e) {
            e.printStackTrace();
            resultObject.put("code", 1);
            resultObject.put("message", "重命名失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(resultObject);
    }

    /**
     * Decodes base64Data with the basic java.util.Base64 decoder and writes the bytes to filePath,
     * replacing any existing file. That decoder rejects line breaks, URL-safe characters and
     * prefixes such as a data-URI header by throwing, which is reported as code 1. The parent
     * folder is not created here, so a missing folder also gives code 1.
     */
    @JSMethod(uiThread = false)
    public void saveBase64Data(JSONObject options, JSCallback jsCallback) {
        JSONObject resultObject = new JSONObject();
        try {
            String base64Data = options.getString("base64Data");
            String filePath = options.getString("filePath");
            byte[] bytes = Base64.getDecoder().decode(base64Data);
            for (int i = 0; i < bytes.length; ++i) {
                if (bytes[i] < 0) {
                    bytes[i] += 256;
                }
            }
            OutputStream outputStream = new FileOutputStream(filePath);
            outputStream.write(bytes); //写入存储卡
            outputStream.flush();
            outputStream.close();
            resultObject.put("code", 0);
            resultObject.put("message", "转换成功");
        } catch (Exception e) {
            e.printStackTrace();
            resultObject.put("code", 1);
            resultObject.put("message", "转换失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(resultObject);
    }

    /**
     * Works like openFile but uses send intents, where the file travels in EXTRA_STREAM with the
     * MIME type set. With a shareApps list, it shows a chooser limited to the listed activities.
     * Without the list, it still wraps the single implicit intent in a chooser, unlike openFile.
     */
    @JSMethod(uiThread = true)
    public void shareFile(JSONObject options, JSCallback jsCallback) {
        JSONObject resultObject = new JSONObject();
        try {
            String filePath = options.getString("filePath");
            JSONArray shareApps = options.containsKey("shareApps") ? options.getJSONArray("shareApps") : null;
            if (shareApps != null && !shareApps.isEmpty()) {
                ArrayList<Intent> intentList = new ArrayList<>();
                List<JSONObject> shareAppList = shareApps.toJavaList(JSONObject.class);
                for (JSONObject shareApp : shareAppList) {
                    String packageName = shareApp.getString("packageName");
                    String className = shareApp.getString("activityName");
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    // 启动新的 activity 的标识
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // 赋予该 URI 的临时访问权限
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri data = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        String authority = getContext().getPackageName() + ".provider";
                        data = FileProvider.getUriForFile(getContext(), authority, new File(filePath));
                    } else {
                        data = Uri.fromFile(new File(filePath));
                    }
                    String type = ScopedStorage.getMimeType(ScopedStorage.getFileExtension(filePath));
                    intent.putExtra(Intent.EXTRA_STREAM, data);
                    intent.setType(type);
                    intent.setClassName(packageName, className);
                    intentList.add(intent);
                }
                // As in openFile, the first listed app becomes the chooser's target and the others
                // become initial intents. The isEmpty check above keeps remove(0) from running on
                // an empty list.
                Intent chooserIntent = Intent.createChooser(intentList.remove(0), "分享文件");
                // 设置列表内容
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));
                getContext().startActivity(chooserIntent);
            } else {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // 启动新的 activity 的标识
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // 赋予该 URI 的临时访问权限
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri data = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    String authority = getContext().getPackageName() + ".provider";
                    data = FileProvider.getUriForFile(getContext(), authority, new File(filePath));
                } else {
                    data = Uri.fromFile(new File(filePath));
                }
                String type = ScopedStorage.getMimeType(ScopedStorage.getFileExtension(filePath));
                intent.putExtra(Intent.EXTRA_STREAM, data);
                intent.setType(type);
                // Wrapping the implicit intent in a chooser makes the system always show the app
                // picker, even when a default app for the type has been set.
                Intent chooserIntent = Intent.createChooser(intent, "分享文件");
                getContext().startActivity(chooserIntent);
            }
            resultObject.put("code", 0);
            resultObject.put("message", "调用成功");
        } catch (Exception e) {
            e.printStackTrace();
            resultObject.put("code", 1);
            resultObject.put("message", "调用失败：" + e.getLocalizedMessage());
        }
        jsCallback.invoke(resultObject);
    }

    /**
     * Every method gets the context from the module's host instance. Most callers cast it to
     * Activity to start requests, so they depend on the host context being an Activity.
     */
    private Context getContext() {
        return mUniSDKInstance.getContext();
    }
}
