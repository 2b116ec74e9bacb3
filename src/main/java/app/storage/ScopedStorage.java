package app.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.zip.StorageFileHelper;

/**
 * Shared-storage paths as documents of the external-storage provider, their grants, and plain file
 * copies. A path's document id is "primary:" followed by its part under the storage root.
 */
public class ScopedStorage
{
	private static final String AUTHORITY = "com.android.externalstorage.documents";
	private static final String ANDROID_DATA_ID = "primary:Android/data";

	public static boolean isScopedStorage()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
	}

	/** From Android 11 Android/data is no longer read as plain files. */
	public static boolean isAndroidDataRestricted()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
	}

	/** From Android 13 Android/data itself can't be granted, only a package folder in it. */
	public static boolean requiresSubdirectoryAccess()
	{
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
	}

	/**
	 * With root "/r", both "/r/Android/data/" and "Android/data" give "primary:Android/data"; the
	 * root itself gives "primary:".
	 */
	private static String documentId(String path)
	{
		String root = StorageUtils.externalStorageRoot;
		String relative = path.startsWith(root) ? path.substring(root.length()) : path;
		while (relative.startsWith("/")) {
			relative = relative.substring(1);
		}
		while (relative.endsWith("/")) {
			relative = relative.substring(0, relative.length() - 1);
		}
		return "primary:" + relative;
	}

	public static Uri pathToDocumentUri(String path, boolean tree)
	{
		String id = documentId(path);
		return tree ? DocumentsContract.buildTreeDocumentUri(AUTHORITY, id) : DocumentsContract.buildDocumentUri(AUTHORITY, id);
	}

	/** The path's document inside the Android/data tree. */
	public static String toSafUri(String path)
	{
		// The document is addressed inside the Android/data tree, so reading it needs a grant on
		// that tree; a path outside Android/data gives an id outside the tree.
		Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, ANDROID_DATA_ID);
		return DocumentsContract.buildDocumentUriUsingTree(tree, documentId(path)).toString();
	}

	public static boolean hasAndroidDataPermission(Context context)
	{
		// A grant on a package folder inside Android/data doesn't count here, because matching
		// only runs from a grant downwards.
		return grantedTree(context, DocumentsContract.buildDocumentUri(AUTHORITY, ANDROID_DATA_ID)) != null;
	}

	public static void requestAndroidDataPermission(Activity activity, int requestCode)
	{
		openDocumentTree(activity, DocumentsContract.buildDocumentUri(AUTHORITY, ANDROID_DATA_ID), requestCode);
	}

	/**
	 * Without a request code, answers the persisted read and write tree grant that covers uri, or
	 * null; with one, starts the folder picker opened on uri for that code.
	 */
	public static String checkOrRequestUriPermission(Uri uri, Activity activity, Integer requestCode)
	{
		// The return is always null once the picker starts, so it can't tell a started request
		// from a missing grant.
		if (requestCode != null) {
			openDocumentTree(activity, uri, requestCode);
			return null;
		}
		return grantedTree(activity, uri);
	}

	private static String grantedTree(Context context, Uri uri)
	{
		// uri must name a document; for a bare tree URI getDocumentId throws
		// IllegalArgumentException.
		String id = DocumentsContract.getDocumentId(uri);
		for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
			Uri granted = permission.getUri();
			if (permission.isReadPermission() && permission.isWritePermission() && DocumentsContract.isTreeUri(granted)) {
				String tree = DocumentsContract.getTreeDocumentId(granted);
				// Matching on tree + "/" keeps "primary:Android/dataX" out of
				// "primary:Android/data". The first persisted match wins.
				if (id.equals(tree) || id.startsWith(tree + "/")) {
					return granted.toString();
				}
			}
		}
		return null;
	}

	private static void openDocumentTree(Activity activity, Uri initialUri, int requestCode)
	{
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
				Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
				Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
				Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, initialUri);
		}
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Names that may stand under Android/data or Android/obb where those can't be listed: the
	 * installed apps' package names.
	 */
	public static List<String> listAndroidDataSubdirectoryNames(Context context)
	{
		List<String> names = new ArrayList<>();
		// Every visible installed package is returned, whether or not a folder of that name
		// exists; from Android 11 package visibility can shorten the list.
		for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
			names.add(info.packageName);
		}
		return names;
	}

	/** The children of path, read through the Android/data tree. */
	public static ArrayList<File> listAndroidDataFiles(Context context, String path)
	{
		ArrayList<File> files = new ArrayList<>();
		// This needs a grant covering the Android/data tree. Each child comes back as path plus
		// its name.
		for (DocumentFile child : DocumentFile.fromTreeUri(context, Uri.parse(toSafUri(path))).listFiles()) {
			files.add(new File(path, child.getName()));
		}
		return files;
	}

	public static String getFileExtension(String path)
	{
		String name = new File(path).getName();
		// "a.tar.gz" gives "gz", ".profile" gives "profile", and a name with no dot gives "".
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	public static String getMimeType(String extension)
	{
		// The root locale is used because the map's keys are lowercase and a Turkish locale would
		// turn "I" into a dotless i.
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.ROOT));
		return type == null ? "*/*" : type;
	}

	public static boolean isImageFile(String path)
	{
		return getMimeType(getFileExtension(path)).startsWith("image/");
	}

	/** Deletes the image and its row in the media index; true when the file is gone. */
	public static boolean deleteImage(String path, Context context)
	{
		// The row goes first, whatever becomes of the file; if the provider also removed the file,
		// exists() is false and that counts as success.
		context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				MediaStore.Images.Media.DATA + "=?", new String[]{path});
		File file = new File(path);
		return !file.exists() || file.delete();
	}

	/** Deletes everything inside dir and keeps dir. */
	public static JSONObject clearDirectory(File dir, Context context)
	{
		List<String> kept = new ArrayList<>();
		clear(dir, context, kept);
		JSONObject result = new JSONObject();
		result.put("code", kept.isEmpty() ? 0 : 1);
		result.put("message", kept.isEmpty() ? "清空成功" : "无法删除：" + TextUtils.join("，", kept));
		return result;
	}

	private static void clear(File dir, Context context, List<String> kept)
	{
		File[] files = dir.listFiles();
		// listFiles gives null for a non-folder or on an I/O error; the folder is then reported as
		// kept.
		if (files == null) {
			kept.add(dir.getPath());
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// Children go first so the folder is empty when its own delete runs. One stuck
				// file thus reports itself and each folder above it, up to but not including dir.
				clear(file, context, kept);
			}
			// The isFile check keeps a folder named like "x.png" away from deleteImage.
			boolean deleted = isImageFile(file.getPath()) && file.isFile() ? deleteImage(file.getPath(), context) : file.delete();
			if (!deleted) {
				kept.add(file.getPath());
			}
		}
	}

	/**
	 * Copies a file into toDir, under rename plus the source's extension when rename is given. An
	 * existing name is replaced when overwrite, else it gets a counter.
	 */
	private static File copy(String from, String toDir, String rename, boolean overwrite) throws IOException
	{
		File source = new File(from);
		// "b" with source "a.txt" gives "b.txt"; with a source named "R" it gives "b.".
		String name = TextUtils.isEmpty(rename) ? source.getName() : rename + "." + getFileExtension(from);
		// An existing "a.txt" yields "a（1）.txt", then "a（2）.txt". With overwrite the old file is
		// removed here, before copying, so a failed copy still loses it.
		File target = StorageFileHelper.resolveUniqueFile(name, toDir, overwrite);
		try (InputStream in = new FileInputStream(source)) {
			StorageFileHelper.copyStream(in, new FileOutputStream(target));
		}
		return target;
	}

	public static String copyFileWithPath(String from, String toDir, boolean overwrite)
	{
		return copyFileRenamedWithPath(from, toDir, null, overwrite);
	}

	/** @return the new path, or null when the copy failed */
	public static String copyFileRenamedWithPath(String from, String toDir, String rename, boolean overwrite)
	{
		try {
			return copy(from, toDir, rename, overwrite).getPath();
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Mirrors from into to: each folder created and each file copied, a null for each failure. An
	 * existing folder adds no entry.
	 */
	public static ArrayList<String> copyDirectoryWithPaths(String from, String to, boolean overwrite)
	{
		// Entries come in this order: the created folder, then each entry in listFiles order, with
		// a subfolder's entries right after it.
		ArrayList<String> paths = new ArrayList<>();
		File target = new File(to);
		if (!target.exists()) {
			paths.add(target.mkdirs() ? to : null);
		}
		File[] files = new File(from).listFiles();
		if (files == null) {
			paths.add(null);
			return paths;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// Subfolders keep their name and merge into an existing one; only files get a
				// counter.
				paths.addAll(copyDirectoryWithPaths(file.getPath(), to + "/" + file.getName(), overwrite));
			} else {
				paths.add(copyFileWithPath(file.getPath(), to, overwrite));
			}
		}
		return paths;
	}

	public static JSONObject copyFile(String from, String toDir, boolean overwrite)
	{
		return copyFileRenamed(from, toDir, null, overwrite);
	}

	public static JSONObject copyFileRenamed(String from, String toDir, String rename, boolean overwrite)
	{
		JSONObject result = new JSONObject();
		try {
			copy(from, toDir, rename, overwrite);
			result.put("code", 0);
			result.put("message", "复制成功");
		}
		catch (IOException e) {
			e.printStackTrace();
			result.put("code", 1);
			result.put("message", "复制失败：" + e.getLocalizedMessage());
		}
		return result;
	}

	public static JSONObject copyDirectory(String from, String to, boolean overwrite)
	{
		boolean failed = copyDirectoryWithPaths(from, to, overwrite).contains(null);
		JSONObject result = new JSONObject();
		result.put("code", failed ? 1 : 0);
		result.put("message", failed ? "复制失败：有文件或目录未复制" : "复制成功");
		return result;
	}

	/** The folder an archive extracts into by default: its name without the last extension. */
	public static String toSafeName(String archiveName)
	{
		int dot = archiveName.lastIndexOf('.');
		// dot > 0 keeps ".zip" whole, while "a.b.zip" gives "a.b".
		return dot > 0 ? archiveName.substring(0, dot) : archiveName;
	}

	/** The public Screenshots folder. */
	public static String getExtraPublicPath()
	{
		// DIRECTORY_SCREENSHOTS exists from API 29.
		String screenshots = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Environment.DIRECTORY_SCREENSHOTS : Environment.DIRECTORY_PICTURES + "/Screenshots";
		return Environment.getExternalStoragePublicDirectory(screenshots).getPath();
	}
}
