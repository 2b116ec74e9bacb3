/*
 * Builds FileBean lists for files and directory trees and copies single files or whole trees,
 * using java.io.File or Storage Access Framework DocumentFile access. isExternalNonAppPath picks
 * the route: paths under external Android/data that are outside this app's own package folder go
 * through DocumentFile. The DocumentFile is built by getDocumentFile (on scoped storage or with
 * useSubdirectory) or from ScopedStorage.toSafUri otherwise. A copy opens an InputStream on the
 * source Uri, picks a free target with resolveUniqueFile or createUniqueDocument, and hands both
 * streams to copyStream, which closes the output. copyDirectory first makes sure the target
 * directory exists, then recurses and collects result paths, with null for each failure.
 */
package app.zip;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import app.storage.ScopedStorage;

import com.talrabex.uniplugin_file.bean.FileBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class StorageFileHelper {

    /**
     * Flattens documentFile and everything below it into a pre-order list: the node itself (only
     * if it exists), then each child's subtree in listFiles order.
     */
    public static List<FileBean> buildFileBeans(Context context, DocumentFile documentFile) {
        List<FileBean> result = new ArrayList<>();
        if (documentFile.exists()) {
            // Rewrites the tree prefix to a plain storage path, e.g.
            // /tree/primary:Android/data/document/primary:Android/data/com.x/a becomes
            // /storage/emulated/0/Android/data/com.x/a. A Uri path without that exact prefix is
            // kept unchanged.
            String uri = documentFile.getUri().getPath().replace("/tree/primary:Android/data/document/primary:", "/storage/emulated/0/");
            FileBean fileBean = new FileBean();
            fileBean.setName(documentFile.getName());
            fileBean.setPath(uri);
            fileBean.setIsFile(documentFile.isFile());
            fileBean.setIsDirectory(documentFile.isDirectory());
            fileBean.setLastModified(ZipUtils.formatTimestamp(documentFile.lastModified()));
            fileBean.setLength(documentFile.isDirectory() ? "" : ZipUtils.formatSize(documentFile.length()));
            fileBean.setOriginalLength(documentFile.isDirectory() ? 0 : documentFile.length());
            // A directory's child count comes from a second tree DocumentFile built from the
            // rewritten path, not from documentFile.listFiles().
            fileBean.setChildCount(documentFile.isDirectory() ? DocumentFile.fromTreeUri(context, Uri.parse(ScopedStorage.toSafUri(uri))).listFiles().length : 0);

            result.add(fileBean);
        }
        if (documentFile.isDirectory()) {
            DocumentFile[] childFiles = documentFile.listFiles();
            if (childFiles != null && childFiles.length > 0) {
                for (DocumentFile child : childFiles) {
                    result.addAll(buildFileBeans(context, child));
                }
            }
        }
        return result;
    }

    /**
     * Describes one File without recursing into it. A directory's child count is read through a
     * DocumentFile tree from ScopedStorage.toSafUri(path) instead of File.listFiles.
     */
    public static FileBean toAndroidDataFileBean(Context context, File source) {
        FileBean result = new FileBean();
        result.setName(source.getName());
        result.setPath(source.getPath());
        result.setIsFile(source.isFile());
        result.setIsDirectory(source.isDirectory());
        result.setLastModified(ZipUtils.formatTimestamp(source.lastModified()));
        result.setLength(source.isDirectory() ? "" : ZipUtils.formatSize(source.length()));
        result.setOriginalLength(source.isDirectory() ? 0 : source.length());
        result.setChildCount(source.isDirectory() ? DocumentFile.fromTreeUri(context, Uri.parse(ScopedStorage.toSafUri(source.getPath()))).listFiles().length : 0);

        return result;
    }

    /**
     * Returns a File under targetDir that does not exist yet. With orCover set, the existing file
     * is deleted and the same name is kept; one that can't be deleted is returned as it is.
     * Otherwise a full-width bracketed counter goes before the last dot, or at the end of a name
     * without one, e.g. "a.zip" becomes "a（1）.zip", then "a（2）.zip", and so on.
     */
    public static File resolveUniqueFile(String name, String targetDir, boolean orCover) {
        int j = 0;
        File finalFile = new File(targetDir, name);
        while (finalFile.exists()) {
            if (orCover) {
                //直接覆盖，删除之前的文件
                if (!finalFile.delete()) {
                    break;
                }
            } else {
                //依次添加序号增加文件名
                j++;
                // The counter is always applied to the original name, so candidates run a（1）.zip,
                // a（2）.zip and never a（1）（2）.zip.
                finalFile = new File(targetDir, numberedName(name, j));
            }
        }
        return finalFile;
    }

    /** name with the counter j before its last dot, or at its end when it has none */
    private static String numberedName(String name, int j) {
        // Worked cases: "archive" has no dot, so dot is 7 and j=3 gives archive（3）. ".hidden" has
        // its dot at index 0, so j=1 gives （1）.hidden.
        int dot = name.lastIndexOf(".") < 0 ? name.length() : name.lastIndexOf(".");
        return name.substring(0, dot) + "（" + j + "）" + name.substring(dot);
    }

    /**
     * 流拷贝
     *
     * @param inStream  来源流
     * @param outStream 输出流
     */
    public static void copyStream(InputStream inStream, OutputStream outStream) throws IOException {
        // Copies in 8 KiB chunks until read returns -1, writing only the nIdx bytes actually read.
        // With a null inStream nothing is written, but outStream is still closed in finally, so
        // outStream must not be null. The input stream stays open for the caller to close. A
        // failure while closing the output is printed, while read or write errors propagate after
        // the close.
        try {
            if (null != inStream) {
                byte[] bytes = new byte[1024 * 8];
                int nIdx = 0;
                while ((nIdx = inStream.read(bytes)) != -1) {
                    outStream.write(bytes, 0, nIdx);
                }
                outStream.flush();
            }
        } finally {
            try {
                outStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @return 1: 创建成功 2: 已存在 0: 创建失败
     */
    public static int checkOrCreateDirectory(Context context, String dirPath, String uriRoot) {
        int result = 0;
        Uri uri = Uri.parse(uriRoot + ScopedStorage.pathToDocumentUri(dirPath, false).toString().replaceFirst("content://com.android.externalstorage.documents", ""));
        // Read within the granted tree, so exists() and createDirectory() work against it.
        DocumentFile documentFile = DocumentFile.fromTreeUri(context, uri);
        if (documentFile.exists()) {
            result = 2;
        } else {
            // Only the last segment is created, e.g. /a/b/c is split into parent /a/b and name c.
            // A missing parent is not created, and a dirPath with no slash makes substring throw.
            // Result stays 0 when createDirectory returns null.
            uri = Uri.parse(uriRoot + ScopedStorage.pathToDocumentUri(dirPath.substring(0, dirPath.lastIndexOf("/")), false).toString().replaceFirst("content://com.android.externalstorage.documents", ""));
            DocumentFile documentFileParent = DocumentFile.fromTreeUri(context, uri);
            DocumentFile targetFile = documentFileParent.createDirectory(dirPath.substring(dirPath.lastIndexOf("/") + 1));
            if (targetFile != null) {
                result = 1;
            }
        }
        return result;
    }

    /**
     * Copies file into toDir named originalName plus the source's extension from
     * ScopedStorage.getFileExtension, e.g. originalName report and source x.pdf give report.pdf
     * before collision handling. Returns the written path, or null when the source Uri has no
     * authority or a step inside the try throws.
     */
    public static String copyFileRenamed(Context context, String file, String toDir, String originalName, boolean orCover, boolean useSubdirectory) {
        Uri sourceUri;
        String name;
        String targetFilePath = null;
        if (isExternalNonAppPath(context, file)) {
            DocumentFile sourceFile = (ScopedStorage.isScopedStorage() || useSubdirectory)
                    ? getDocumentFile(context, file)
                    : DocumentFile.fromTreeUri(context, Uri.parse(ScopedStorage.toSafUri(file)));
            name = originalName + "." + ScopedStorage.getFileExtension(sourceFile.getName());
            sourceUri = sourceFile.getUri();
        } else {
            File sourceFile = new File(file);
            // On API 24+ a local file is exposed through this app's FileProvider with authority
            // packageName + ".provider". getUriForFile throws IllegalArgumentException for files
            // outside the provider's configured paths, and this also happens outside the try.
            sourceUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    FileProvider.getUriForFile(context, context.getPackageName() + ".provider", sourceFile)
                    : Uri.fromFile(sourceFile);
            name = originalName + "." + ScopedStorage.getFileExtension(sourceFile.getName());
        }
        if (null != sourceUri.getAuthority()) {
            InputStream inputStream = null;
            try {
                inputStream = context.getContentResolver().openInputStream(sourceUri);
                if (isExternalNonAppPath(context, toDir)) {
                    DocumentFile targetFile = createUniqueDocument(context, name, toDir, orCover, useSubdirectory);
                    OutputStream out = context.getContentResolver().openOutputStream(targetFile.getUri());
                    copyStream(inputStream, out);
                    // The path is rebuilt from toDir and the created document's name, which
                    // carries the counter when a collision occurred.
                    targetFilePath = toDir + "/" + targetFile.getName();
                } else {
                    File targetFile = resolveUniqueFile(name, toDir, orCover);
                    OutputStream out = new FileOutputStream(targetFile);
                    copyStream(inputStream, out);
                    targetFilePath = targetFile.getPath();
                }
            } catch (Exception e) {
            } finally {
                try {
                    if (null != inputStream) {
                        inputStream.close();
                    }
                } catch (Exception e) {
                }
            }
        }
        return targetFilePath;
    }

    /**
     * 列出目录下的文件
     *
     * @param filePath    目录的绝对路径
     * @param documentUri 目录 Uri 前缀
     * @param recursive   是否递归列出子目录
     */
    public static List<FileBean> listDocumentFileBeans(Context context, String filePath, String documentUri, boolean recursive) {
        List<FileBean> fileList = new ArrayList<>();
        Uri treeUri = Uri.parse(documentUri + ScopedStorage.pathToDocumentUri(filePath, false).toString().replaceFirst("content://com.android.externalstorage.documents", ""));
        DocumentFile pickedDir = DocumentFile.fromTreeUri(context, treeUri);
        DocumentFile[] files = pickedDir.listFiles();

        // Each bean's path joins filePath and the child name with File.separator instead of being
        // taken from the Uri. This keeps nested calls addressing the same documentUri root.
        for (DocumentFile file : files) {
            String currentFilePath = filePath + File.separator + file.getName();
            FileBean fileBean = new FileBean();
            fileBean.setName(file.getName());
            fileBean.setPath(currentFilePath);
            fileBean.setIsFile(file.isFile());
            fileBean.setIsDirectory(file.isDirectory());
            fileBean.setLastModified(ZipUtils.formatTimestamp(file.lastModified()));
            fileBean.setLength(file.isDirectory() ? "" : ZipUtils.formatSize(file.length()));
            fileBean.setOriginalLength(file.isDirectory() ? 0 : file.length());
            fileBean.setChildCount(file.isDirectory() ? file.listFiles().length : 0);

            fileList.add(fileBean);

            // With recursive set, a subdirectory's entries follow directly after its own entry,
            // giving pre-order.
            if (recursive && file.isDirectory()) {
                fileList.addAll(listDocumentFileBeans(context, currentFilePath, documentUri, true));
            }
        }

        return fileList;
    }

    /**
     * True for paths containing <external storage>/Android/data that are not inside this app's own
     * package folder. The trailing slash appended to both sides stops a sibling package from
     * matching, e.g. for package com.a: .../Android/data/com.ab/x returns true, while
     * .../Android/data/com.a and .../Android/data/com.a/x return false. The check uses contains,
     * so the prefix may appear anywhere in the string.
     */
    public static boolean isExternalNonAppPath(Context context, String absolutePath) {
        String externalData = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data";
        String appExternalStorageDirectory = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + context.getPackageName();
        return absolutePath.contains(externalData) && !(absolutePath + "/").contains(appExternalStorageDirectory + "/");
    }

    /**
     * Keeps only the package folder after /storage/emulated/0/Android/data/, e.g.
     * .../Android/data/com.x/files/a.txt gives .../Android/data/com.x, and asks ScopedStorage for
     * a Uri permission on it. context must be an Activity or the cast throws. A path with nothing
     * after the package segment has no slash left, so substring throws.
     */
    public static String toDocumentUri(Context context, String absolutePath) {
        absolutePath = absolutePath.replaceFirst("/storage/emulated/0/Android/data/", "");
        return ScopedStorage.checkOrRequestUriPermission(ScopedStorage.pathToDocumentUri("/storage/emulated/0/Android/data/" + absolutePath.substring(0, absolutePath.indexOf("/")), false), (Activity) context, null);
    }

    /**
     * Probes dir/name, then dir/name（1）, dir/name（2）, and so on until no document exists, then
     * creates the file in dir. With orCover an existing document is deleted and the same name is
     * checked again. If deletion fails the loop stops, and createFile is still called with the
     * original name. Every lookup uses the same DocumentFile resolution rule as the copy methods.
     */
    public static DocumentFile createUniqueDocument(Context context, String name, String dir, boolean orCover, boolean useSubdirectory) {
        String targetFilePath = dir + "/" + name;
        DocumentFile docFile = (ScopedStorage.isScopedStorage() || useSubdirectory)
                ? getDocumentFile(context, targetFilePath)
                : DocumentFile.fromTreeUri(context, Uri.parse(ScopedStorage.toSafUri(targetFilePath)));
        int j = 0;
        while (docFile.exists()) {
            if (orCover) {
                //直接覆盖，删除之前的文件
                if (!docFile.delete()) {
                    break;
                }
            } else {
                //依次添加序号增加文件名
                j++;
                targetFilePath = dir + "/" + numberedName(name, j);
                docFile = (ScopedStorage.isScopedStorage() || useSubdirectory)
                        ? getDocumentFile(context, targetFilePath)
                        : DocumentFile.fromTreeUri(context, Uri.parse(ScopedStorage.toSafUri(targetFilePath)));
            }
        }
        DocumentFile targetDir = (ScopedStorage.isScopedStorage() || useSubdirectory)
                ? getDocumentFile(context, dir)
                : DocumentFile.fromTreeUri(context, Uri.parse(ScopedStorage.toSafUri(dir)));

        // The counter was only carried in targetFilePath, so it is reapplied to name here. j is
        // still 0 when the first candidate was free or orCover was set.
        if (j > 0) {
            name = numberedName(name, j);
        }

        String mimeType;
        if (name.contains(".") && !name.startsWith(".")) {
            mimeType = ScopedStorage.getMimeType(name.substring(name.lastIndexOf(".") + 1, name.length()));
            name = name.substring(0, name.lastIndexOf("."));
        } else {
            mimeType = "*/*";
        }

        return targetDir.createFile(mimeType, name);
    }

    /**
     * Deletes children depth-first and stops at the first child that fails, returning false and
     * leaving the rest. A non-file with no listed children that does not exist counts as already
     * deleted. Otherwise the node is deleted last, after all its children.
     */
    public static boolean deleteRecursively(DocumentFile documentFile) {
        if (!documentFile.isFile()) {
            DocumentFile[] files = documentFile.listFiles();
            if (files != null && files.length > 0) {
                for (DocumentFile file : files) {
                    if (!deleteRecursively(file)) {
                        return false;
                    }
                }
            } else if (!documentFile.exists()) {
                return true;
            }
        }
        return documentFile.delete();
    }

    /**
     * java.io counterpart of buildFileBeans: the node first if it exists, then each child subtree
     * in the order File.listFiles returns, which is unspecified.
     */
    public static List<FileBean> listFileBeans(File dir) {
        List<FileBean> result = new ArrayList<>();

        if (dir.exists()) {
            FileBean fileBean = toFileBean(dir);
            result.add(fileBean);
        }

        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                for (File file : files) {
                    result.addAll(listFileBeans(file));
                }
            }
        }
        return result;
    }

    public static FileBean toFileBean(File file) {
        FileBean fileBean = new FileBean();
        fileBean.setName(file.getName());
        fileBean.setPath(file.getPath());
        fileBean.setIsFile(file.isFile());
        fileBean.setIsDirectory(file.isDirectory());
        fileBean.setLastModified(ZipUtils.formatTimestamp(file.lastModified()));
        // length holds a formatted size string ("" for directories), while originalLength keeps
        // the raw byte count (0 for directories).
        fileBean.setLength(file.isDirectory() ? "" : ZipUtils.formatSize(file.length()));
        fileBean.setOriginalLength(file.isDirectory() ? 0 : file.length());
        // File.listFiles returns null for an unreadable directory, and requireNonNull then throws
        // NullPointerException.
        fileBean.setChildCount(file.isDirectory() ? Objects.requireNonNull(file.listFiles()).length : 0);
        return fileBean;
    }

    /**
     * Same as copyFileRenamed, but the source's own name is kept, followed by the same collision
     * handling.
     */
    public static String copyFileByName(Context context, String file, String toDir, boolean orCover, boolean useSubdirectory) {
        // When a counter was added the returned path differs from toDir + "/" + name, so callers
        // must use the return value.
        String targetFilePath = null;
        Uri sourceUri = null;
        String name = null;

        if (isExternalNonAppPath(context, file)) {
            DocumentFile sourceFile = (ScopedStorage.isScopedStorage() || useSubdirectory)
                    ? getDocumentFile(context, file)
                    : DocumentFile.fromTreeUri(context, Uri.parse(ScopedStorage.toSafUri(file)));
            name = sourceFile.getName();
            sourceUri = sourceFile.getUri();
        } else {
            File sourceFile = new File(file);
            sourceUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                    FileProvider.getUriForFile(context, context.getPackageName() + ".provider", sourceFile)
                    : Uri.fromFile(sourceFile);
            name = sourceFile.getName();
        }
        if (null != sourceUri.getAuthority()) {
            InputStream inputStream = null;
            try {
                inputStream = context.getContentResolver().openInputStream(sourceUri);
                if (isExternalNonAppPath(context, toDir)) {
                    DocumentFile targetFile = createUniqueDocument(context, name, toDir, orCover, useSubdirectory);
                    OutputStream out = context.getContentResolver().openOutputStream(targetFile.getUri());
                    copyStream(inputStream, out);
                    targetFilePath = toDir + "/" + targetFile.getName();
                } else {
                    File targetFile = resolveUniqueFile(name, toDir, orCover);
                    OutputStream out = new FileOutputStream(targetFile);
                    copyStream(inputStream, out);
                    targetFilePath = targetFile.getPath();
                }
            } catch (Exception e) {

            } finally {
                try {
                    if (null != inputStream) {
                        inputStream.close();
                    }
                } catch (Exception e) {

                }
            }
        }
        return targetFilePath;
    }

    public static DocumentFile getDocumentFile(Context context, String dir) {
        String documentUri = toDocumentUri(context, dir);
        Uri fileUri = Uri.parse(documentUri + ScopedStorage.pathToDocumentUri(dir, false).toString().replaceFirst("content://com.android.externalstorage.documents", ""));
        return DocumentFile.fromTreeUri(context, fileUri);
    }

    /**
     * Same codes as checkOrCreateDirectory (1 created, 2 already there, 0 failed), but dir and its
     * parent are addressed directly through ScopedStorage.toSafUri rather than inside a granted
     * root. Only the last path segment is created.
     */
    public static int createDirectoryIfMissing(Context context, String dir) {
        DocumentFile targetDir = DocumentFile.fromTreeUri(context, Uri.parse(ScopedStorage.toSafUri(dir)));
        assert targetDir != null;

        int result = 0;
        if (targetDir.exists()) {
            result = 2;
        } else {
            DocumentFile parent = DocumentFile.fromTreeUri(context, Uri.parse(ScopedStorage.toSafUri(dir.substring(0, dir.lastIndexOf("/")))));
            assert parent != null;
            targetDir = parent.createDirectory(dir.substring(dir.lastIndexOf("/") + 1));
            if (targetDir != null) {
                result = 1;
            }
        }
        return result;
    }

    /**
     * Returns one entry for each directory created and each file copied, in traversal order, with
     * null for each that failed. A target directory that already exists adds no entry.
     * Subdirectories recurse with targetDir/childName as their target.
     */
    public static ArrayList<String> copyDirectory(Context context, String sourceDir, String targetDir, boolean orCover, boolean useSubdirectory) {
        ArrayList<String> targets = new ArrayList<>();
        if (isExternalNonAppPath(context, targetDir)) {
            //其他应用的外部数据目录
            if (!ScopedStorage.isScopedStorage() && !useSubdirectory) {
                int copyResult = createDirectoryIfMissing(context, targetDir);
                if (copyResult == 1) {
                    targets.add(targetDir);
                } else if (copyResult == 0) {
                    targets.add(null);
                }
            } else {
                int copyResult = checkOrCreateDirectory(context, targetDir, toDocumentUri(context, targetDir));
                if (copyResult == 1) {
                    targets.add(targetDir);
                } else if (copyResult == 0) {
                    targets.add(null);
                }
            }
        } else {
            //普通目录
            File outputDir = new File(targetDir);
            if (!outputDir.exists()) {
                // mkdirs also creates missing parents, unlike the DocumentFile branches, which
                // create only the last segment.
                if (!outputDir.mkdirs()) {
                    targets.add(null);
                } else {
                    targets.add(targetDir);
                }
            }
        }
        if (isExternalNonAppPath(context, sourceDir)) {
            DocumentFile sourceRoot = (ScopedStorage.isScopedStorage() || useSubdirectory)
                    ? getDocumentFile(context, sourceDir)
                    : DocumentFile.fromTreeUri(context, Uri.parse(ScopedStorage.toSafUri(sourceDir)));
            DocumentFile[] files = sourceRoot.listFiles();

            for (DocumentFile file : files) {
                if (file.isDirectory()) {
                    // 如果是目录，递归复制子目录
                    String path = file.getUri().getPath();
                    // Turns a child directory's Uri path back into a storage path by taking what
                    // follows the last /document/primary: and prefixing /storage/emulated/0/. For
                    // example, .../document/primary:Android/data/com.x/d gives
                    // /storage/emulated/0/Android/data/com.x/d, which the recursive call can
                    // classify again.
                    int index = path.lastIndexOf("/document/primary:");
                    path = path.substring(index + ("/document/primary:").length());
                    path = "/storage/emulated/0/" + path;
                    targets.addAll(copyDirectory(context, path, targetDir + "/" + file.getName(), orCover, useSubdirectory));
                } else {
                    // 如果是文件，直接复制文件到目标目录
                    Uri sourceUri = file.getUri();
                    // Files are copied inline under their own names, choosing the target the same
                    // way copyFileByName does. targetFilePath stays null, and is still added, when
                    // the Uri has no authority or a step throws.
                    String targetFilePath = null;
                    if (null != sourceUri.getAuthority()) {
                        InputStream inputStream = null;
                        File targetFile;
                        DocumentFile targetFileDocument;
                        try {
                            inputStream = context.getContentResolver().openInputStream(sourceUri);
                            String name = file.getName();
                            if (isExternalNonAppPath(context, targetDir)) {
                                targetFileDocument = createUniqueDocument(context, name, targetDir, orCover, useSubdirectory);
                                OutputStream out = context.getContentResolver().openOutputStream(targetFileDocument.getUri());
                                copyStream(inputStream, out);
                                targetFilePath = targetDir + "/" + targetFileDocument.getName();
                            } else {
                                targetFile = resolveUniqueFile(name, targetDir, orCover);
                                OutputStream out = new FileOutputStream(targetFile);
                                copyStream(inputStream, out);
                                targetFilePath = targetFile.getPath();
                            }
                        } catch (Exception e) {

                        } finally {
                            try {
                                if (null != inputStream) {
                                    inputStream.close();
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                    targets.add(targetFilePath);
                }
            }
        } else {
            // File.listFiles returns null when sourceDir is not a readable directory, and the loop
            // then throws. Each local file goes to copyFileByName, which decides separately
            // whether the target needs DocumentFile access.
            for (File sourceFile : new File(sourceDir).listFiles()) {
                String sourceFilePath = sourceFile.getPath();
                if (sourceFile.isDirectory()) {
                    // 如果是目录，递归复制子目录
                    targets.addAll(copyDirectory(context, sourceFilePath, targetDir + "/" + sourceFile.getName(), orCover, useSubdirectory));
                } else {
                    // 如果是文件，复制文件到目标目录
                    String targetFilePath = copyFileByName(context, sourceFilePath, targetDir, orCover, useSubdirectory);
                    targets.add(targetFilePath);
                }
            }
        }
        return targets;
    }
}
