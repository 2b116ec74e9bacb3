/*
 * Wraps the zip4j library to extract, compress, append to, and rename or delete entries in zip
 * archives given by file path, and reports each result as a JSONObject holding an integer "code"
 * (0 on success, nonzero on failure) and a Chinese "message". Each archive method opens its own
 * ZipFile from the path, so the methods share no state and need no call order. Two text readers
 * take the same two routes: plain java.io for paths that StorageFileHelper does not flag as
 * external non-app paths, and a DocumentFile read through the ContentResolver for those it does.
 * Size and timestamp formatting helpers are also provided.
 */
package app.zip;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.storage.ScopedStorage;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * All members are static, and every archive method catches zip4j's exceptions and turns them into
 * a result map, so callers branch on "code" rather than catching exceptions.
 */
public final class ZipUtils {

    /**
     * 解压文件
     *
     * @param zipFilePath
     *         文件路径
     * @param outputFolder
     *         解压到那个目录 /storage/emulated/32/内存卡/outputDirectory/zip名称
     * @param password
     *         默认没有密码
     * @param folder
     *         可以不传，默认解压到outputFolder/压缩文件名，如果传递了就解压到指定的outputFolder/folder
     */
    public static JSONObject unzip(String zipFilePath, String outputFolder, String password, String folder) {
        // Result codes: 4 invalid archive, 3 encrypted but no password, 2 archive file missing, 1
        // ZipException from zip4j, 0 extracted.
        JSONObject map = new JSONObject();
        String outputFolders;
        ZipFile zipFile = null;
        try {
            //使用UTF-8测试编码是否合法
            zipFile = new ZipFile(zipFilePath);
            // Entry names are decoded as UTF-8 first, only to test whether that decoding is
            // plausible.
            zipFile.setCharset(StandardCharsets.UTF_8);
            List<FileHeader> headers = zipFile.getFileHeaders();
            //默认标识，是否需要使用GBK编码
            boolean zipRequiredGBK = false;

            // If any name decoded as UTF-8 holds a character the GBK encoder cannot represent, the
            // archive is treated as GBK-named and reopened. One such name is enough, so the loop
            // stops at the first.
            for (int i = 0; i < headers.size(); i++) {
                FileHeader header = headers.get(i);
                if (!Charset.forName("GBK").newEncoder().canEncode(header.getFileName())) {
                    zipRequiredGBK = true;
                    break;
                }
            }

            File outputFile;
            if (zipRequiredGBK) {
                //如果需要使用GBK编码
                zipFile = new ZipFile(zipFilePath);
                zipFile.setCharset(Charset.forName("GBK"));
                if (!zipFile.isValidZipFile()) {
                    //解压失败：压缩文件不合法,可能被损坏
                    map.put("code", 4);
                    map.put("message","解压失败：压缩文件不合法,可能被损坏");
                    return map;
                }

                // The password is applied only for encrypted archives. A password given for an
                // unencrypted archive is ignored.
                if (zipFile.isEncrypted()) {
                    if (TextUtils.isEmpty(password)) {
                        //解压失败：缺少解压密码
                        map.put("code", 3);
                        map.put("message", "解压失败：缺少解压密码");
                        return map;
                    }
                    zipFile.setPassword(password.toCharArray());
                }

                outputFile = zipFile.getFile();
                if (!outputFile.exists()) {
                    map.put("code", 2);
                    //解压失败：压缩文件不存在
                    map.put("message", "解压失败：压缩文件不存在");
                    return map;
                }
                //解压的时候表示传递了
                if (!TextUtils.isEmpty(folder)) {
                    // With folder "x" and outputFolder "/sdcard/out", entries go to
                    // "/sdcard/out/x". Without folder, the subdirectory is named after the
                    // archive's file name passed through ScopedStorage.toSafeName.
                    outputFolders = outputFolder + '/' + folder;
                } else {
                    //未传递，那就默认跟压缩文件同名解压
                    outputFolders = outputFolder + '/' + ScopedStorage.toSafeName(outputFile.getName());
                }
                zipFile.extractAll(outputFolders);

            } else {
                // Same checks and extraction as the GBK branch, but on the UTF-8 instance opened
                // above.
                if (!zipFile.isValidZipFile()) {
                    //解压失败：压缩文件不合法,可能被损坏
                    map.put("code", 4);
                    map.put("message", "解压失败：压缩文件不合法,可能被损坏");
                    return map;
                }

                if (zipFile.isEncrypted()) {
                    if (TextUtils.isEmpty(password)) {
                        //解压失败：缺少解压密码
                        map.put("code", 3);
                        map.put("message", "解压失败：缺少解压密码");
                        return map;
                    }
                    zipFile.setPassword(password.toCharArray());
                }

                outputFile = zipFile.getFile();
                if (!outputFile.exists()) {
                    map.put("code", 2);
                    //解压失败：压缩文件不存在
                    map.put("message", "解压失败：压缩文件不存在");
                    return map;
                }

                //解压的时候表示传递了
                if (!TextUtils.isEmpty(folder)) {
                    outputFolders = outputFolder + '/' + folder;
                } else {
                    //未传递，那就默认跟压缩文件同名解压
                    outputFolders = outputFolder + '/' + ScopedStorage.toSafeName(outputFile.getName());
                }
                zipFile.extractAll(outputFolders);
            }

            map.put("code", 0);
            //解压成功
            map.put("message", "解压成功");
        } catch (ZipException ex) {
            // Only ZipException is mapped to code 1, with zip4j's message appended. Other runtime
            // exceptions reach the caller.
            ex.printStackTrace();
            map.put("code", 1);
            //解压失败
            map.put("message", "解压失败：" + ex.getMessage());
        }
        return map;
    }

    /**
     * Returns the file's lines joined with no separators, so content "a\nb" becomes "ab". On an
     * IOException it returns whatever was read before the failure. The result is empty when the
     * resolved URI has no authority.
     */
    public static String readText(Context context, String filePath,boolean useSubdirectory) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            //常规读写模式处理
            if (!StorageFileHelper.isExternalNonAppPath(context,filePath)) {
                File file = new File(filePath);
                FileInputStream fileInputStream = new FileInputStream(file);
                InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
                try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                }
                // Non-flagged paths are read directly with java.io and never reach the
                // DocumentFile route below.
                return stringBuilder + "";
            }
            DocumentFile file = null;
            // Scoped storage or a per-folder grant resolves the file through the helper; otherwise
            // the path is turned into a tree URI.
            if (ScopedStorage.isScopedStorage() || useSubdirectory) {
                //通过辅助类获取DocumentFile
                file = StorageFileHelper.getDocumentFile(context,filePath);
            } else {
                //将路径转换为树形Uri
                String treeUriString = ScopedStorage.toSafUri(filePath);
                // Outside scoped storage and without a per-folder grant, the path is converted to
                // a tree URI string, and a DocumentFile is built from that.
                file = DocumentFile.fromTreeUri(context, Uri.parse(treeUriString));
            }

            //Uri有authority时才通过ContentResolver读取
            if (file.getUri().getAuthority() != null) {
                // Reading through the ContentResolver is what lets a document URI be opened where
                // a plain File could not be.
                InputStream inputStream = context.getContentResolver().openInputStream(file.getUri());

                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return stringBuilder + "";
    }

    /**
     * 删除条目
     */
    public static JSONObject deleteEntry(String zipFilePath, String fileInZip) {
        // Removes one entry by its name inside the archive. The result is code 0 or code 1 with
        // zip4j's message.
        JSONObject map = new JSONObject();
        try {
            ZipFile zipFile = new ZipFile(zipFilePath);
            zipFile.removeFile(fileInZip);
            map.put("code", 0);
            map.put("message", "删除成功");
        } catch (ZipException ex) {
            ex.printStackTrace();
            map.put("code", 1);
            map.put("message", "删除失败：" + ex.getMessage());
        }
        return map;
    }

    /**
     * 重命名文件
     */
    public static JSONObject renameEntry(String zipFilePath, String oldfileInZip, String newfileInZip) {
        // Renames a single entry in place. Failures from zip4j come back as code 1.
        JSONObject map = new JSONObject();
        try {
            ZipFile zipFile = new ZipFile(zipFilePath);
            zipFile.renameFile(oldfileInZip, newfileInZip);
            map.put("code", 0);
            map.put("message", "重命名成功");
        } catch (ZipException ex) {
            ex.printStackTrace();
            map.put("code", 1);
            map.put("message", "重命名失败：" + ex.getMessage());
        }
        return map;
    }

    /**
     * 批量删除条目
     */
    public static JSONObject deleteEntries(String zipFilePath, List<String> fileInZip) {
        // Removes every named entry in one call. Any ZipException yields code 1 for the whole
        // batch.
        JSONObject map = new JSONObject();
        try {
            ZipFile zipFile = new ZipFile(zipFilePath);
            zipFile.removeFiles(fileInZip);
            map.put("code", 0);
            map.put("message", "删除成功");
        } catch (ZipException ex) {
            ex.printStackTrace();
            map.put("code", 1);
            map.put("message", "删除失败：" + ex.getMessage());
        }
        return map;
    }

    /**
     * 重命名文件
     *
     * @param pars        key表示要重命名的文件或文件夹，
     *                    <p>
     *                    value表示变更后的文件或文件夹 示例： AAA-11.txt ==》 AAA-11-edit.txt AAA ==》 AAA_new
     *                    注意：key跟value需要区分文件还是文件夹使用/结尾 AAA/11.txt ==》 /AAA/11.txt_new AAA ==》 AAA_new/
     */
    public static JSONObject renameEntries(String zipFilePath, Map<String, String> pars) {
        // Passes the whole map to zip4j in one call. The javadoc's rule that folder names end in
        // "/" decides whether a key names a file or a folder.
        JSONObject map = new JSONObject();
        try {
            ZipFile zipFile = new ZipFile(zipFilePath);
            zipFile.renameFiles(pars);
            map.put("code", 0);
            map.put("message", "重命名成功");
        } catch (ZipException ex) {
            ex.printStackTrace();
            map.put("code", 1);
            map.put("message", "重命名失败：" + ex.getMessage());
        }
        return map;
    }

    /**
     * 将文件或者文件夹压缩成zip包
     *
     * @param outputZipFilePath
     *         如果文件存在则追加，不存在则创建后追加
     * @param filePaths
     *         要压缩的文件，支持绝对路径
     * @param folderNameInZipFile
     *         压缩的文件中的根目录，默认为空
     * @param password
     *         默认为无加密，字符串不为空则加密
     */
    public static JSONObject compress(String outputZipFilePath, List<String> filePaths, String folderNameInZipFile, String password) {
        // Appends the files to outputZipFilePath, creating the archive if absent. Any ZipException
        // reports code 1.
        JSONObject map = new JSONObject();
        try {
            List<File> filesToAdd = new ArrayList<>();
            //遍历集合并将数据添加子到filesToAdd中
            for (String path : filePaths) {
                filesToAdd.add(new File(path));
            }

            ZipFile zipFile;
            ZipParameters parameters;
            if (!TextUtils.isEmpty(password)) {
                // With a password, the archive is opened with it, and entries are encrypted via
                // createParameters. Without one, the parameters match createParameters'
                // unencrypted result.
                zipFile = new ZipFile(outputZipFilePath, password.toCharArray());
                parameters = createParameters(password);
            } else {
                //默认为无加密，字符串不为空则加密
                zipFile = new ZipFile(outputZipFilePath);
                parameters = new ZipParameters();
                parameters.setCompressionMethod(CompressionMethod.DEFLATE);
                parameters.setCompressionLevel(CompressionLevel.NORMAL);
            }
            if (!TextUtils.isEmpty(folderNameInZipFile)) {
                // A root folder "docs" is normalised to "docs/" so zip4j treats it as a directory
                // prefix for every added file.
                if (!folderNameInZipFile.endsWith("/")) folderNameInZipFile += "/";
                parameters.setRootFolderNameInZip(folderNameInZipFile);
            }
            zipFile.addFiles(filesToAdd, parameters);
            map.put("code", 0);
            map.put("message", "压缩成功");
        } catch (ZipException ex) {
            ex.printStackTrace();
            map.put("code", 1);
            map.put("message", "压缩失败：" + ex.getMessage());
        }
        return map;
    }


    /**
     * Each step rounds to two decimals with "#.00" before comparing against 1024. Locale.ROOT
     * keeps '.' as the decimal point so Double.valueOf can parse the text. Example: 1536 formats
     * as "1536.00", which is not below 1024; 1536/1024 formats as "1.50", giving "1.5 KB".
     * Rounding happens before the comparison, so 1048575 bytes becomes "1024.00" KB and falls
     * through to "1.0 MB". Zero formats as ".00", which parses to 0.0, giving "0.0 B".
     */
    public static String formatSize(long filesize) {
        DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        Double filesizeDouble = Double.valueOf(df.format(filesize));
        if (filesizeDouble < 1024) {
            return filesizeDouble + " B";
        }
        filesizeDouble = Double.valueOf(df.format((double) filesize / 1024));
        if (filesizeDouble < 1024) {
            return filesizeDouble + " KB";
        }
        filesizeDouble = Double.valueOf(df.format((double) filesize / 1024 / 1024));
        if (filesizeDouble < 1024) {
            return filesizeDouble + " MB";
        }
        filesizeDouble = Double.valueOf(df.format((double) filesize / 1024 / 1024 / 1024));
        if (filesizeDouble < 1024) {
            return filesizeDouble + " GB";
        }
        // Reached once the gigabyte figure, after rounding, is 1024 or more.
        return ">1TB";
    }

    /**
     * Same two routes as readText, but each line is kept as a separate list element. On an
     * IOException, the lines read so far are returned.
     */
    public static ArrayList<String> readLines(Context context, String filePath,boolean useSubdirectory) {
        ArrayList<String> result = new ArrayList<>();

        try {

            //常规读写模式处理
            if (!StorageFileHelper.isExternalNonAppPath(context,filePath)) {
                File file = new File(filePath);
                FileInputStream fileInputStream = new FileInputStream(file);
                InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
                try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        result.add(line);
                    }
                }
                return result;
            }


            DocumentFile file = null;
            // Scoped storage or a per-folder grant resolves the file through StorageFileHelper.
            // Otherwise the path is turned into a tree URI.
            if (ScopedStorage.isScopedStorage() || useSubdirectory) {
                //通过辅助类获取DocumentFile
                file = StorageFileHelper.getDocumentFile(context,filePath);
            } else {
                //将路径转换为树形Uri
                String treeUriString = ScopedStorage.toSafUri(filePath);
                file = DocumentFile.fromTreeUri(context, Uri.parse(treeUriString));
            }

            //Uri有authority时才通过ContentResolver读取
            if (file.getUri().getAuthority() != null) {
                // The stream is read only when the URI has an authority. Otherwise the list stays
                // empty.
                InputStream inputStream = context.getContentResolver().openInputStream(file.getUri());

                InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                try (BufferedReader bufferedReader = new BufferedReader(inputStreamReader)) {
                    String line = null;
                    while ((line = bufferedReader.readLine()) != null) {
                        result.add(line);
                    }
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * Shared by compress and addFilesToZip. Every entry uses DEFLATE at NORMAL level, and AES with
     * a 128-bit key is switched on only when the password is non-empty.
     */
    public static ZipParameters createParameters(String password) {
        ZipParameters parameters = new ZipParameters();
        parameters.setCompressionMethod(CompressionMethod.DEFLATE);
        parameters.setCompressionLevel(CompressionLevel.NORMAL);
        if (!TextUtils.isEmpty(password)) {
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(EncryptionMethod.AES);
            parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_128);
        }
        return parameters;
    }

    /**
     * 向ZIP文件中添加文件/文件夹
     *
     * @param path
     *         要添加的文件或文件夹，文件夹时添加其下一层内容
     * @param zip
     *         zip文件路径
     * @param password
     *         可为空，为空则不加密
     **/
    public static JSONObject addFilesToZip(String path, String zip, String password) {
        // Result codes: 0 on success, 1 for any IOException, which includes zip4j's ZipException.
        JSONObject map = new JSONObject();
        try {

            //如果不存在则创建上级目录
            File parentDir = new File(zip.substring(0, zip.lastIndexOf("/")));
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }

            ZipFile zipFile;
            if (!TextUtils.isEmpty(password)) {
                // The password given to the ZipFile must match the one passed to createParameters
                // below for encrypted entries to be written.
                zipFile = new ZipFile(zip, password.toCharArray());
            } else {
                zipFile = new ZipFile(zip);
            }
            File sourceFile = new File(path);
            File[] listFiles = null;
            //文件和文件夹处理
            // 如果是文件夹并且不为空，则直接获取下一层文件
            if (!sourceFile.isFile()) {
                // listFiles returns null for a file or a missing path, so those fall to the
                // single-item branch. An existing directory gives an array.
                listFiles = sourceFile.listFiles();
            }
            ZipParameters parameters = createParameters(password);
            // 有下一层文件则逐个添加，否则直接添加该文件或文件夹
            if (listFiles != null) {
                // Children of a directory are added at the archive's top level, so the directory
                // itself does not appear as an entry. An empty directory gives an empty array,
                // adds nothing, and still reports code 0.
                for (File file : listFiles) {
                    if (file.isDirectory()) {
                        zipFile.addFolder(file, parameters);
                    } else {
                        zipFile.addFile(file, parameters);
                    }
                }
            } else {
                // A missing source path adds nothing, yet the method still reports success.
                if (sourceFile.exists()) {
                    if (sourceFile.isDirectory()) {
                        zipFile.addFolder(sourceFile, parameters);
                    } else {
                        zipFile.addFile(sourceFile, parameters);
                    }
                }
            }
            map.put("code", 0);
            map.put("message", "压缩成功");
        } catch (IOException e) {
            e.printStackTrace();
            map.put("code", 1);
            map.put("message", "压缩失败：" + e.getMessage());
        }
        return map;
    }


    /**
     * 格式化日期显示
     */
    public static String formatTimestamp(long millis) {
        // A new SimpleDateFormat is built per call, and the output uses the device's default time
        // zone. The pattern gives zero-padded numeric fields on a 24-hour clock.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        return sdf.format(new Date(millis));
    }
}
