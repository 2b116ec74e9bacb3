package app.storage;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Holds the shared-storage root plus its Android/data and Android/obb paths, resolved once at
 * class load.
 */
public class StorageUtils
{
	public static final String externalStorageRoot;
	public static final String androidDataDir;
	public static final String androidObbDir;

	static
	{
		// Every later path check is a plain string prefix against these values, so they stay
		// absolute and carry no trailing slash.
		externalStorageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
		androidDataDir = (externalStorageRoot + "/Android/data");
		androidObbDir = (externalStorageRoot + "/Android/obb");
	}

	public static boolean pathExists(Context context, String path)
	{
		// a null or whitespace-only path never exists
		boolean blank = true;
		if (path != null) {
			for (int i = 0; i < path.length(); i++) {
				if (!Character.isWhitespace(path.charAt(i))) {
					blank = false;
					break;
				}
			}
		}
		File checking = null;
		if (blank) {
			checking = null;
		}
		else {
			checking = new File(path);
		}
		if (checking == null) {
			return false;
		}
		if (checking.exists()) {
			return true;
		}
		// From API 29 a path missing on disk may still be a content URI, so the resolver decides
		// whether it can be opened for reading.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			try {
				Uri uri = Uri.parse(path);
				AssetFileDescriptor descriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
				if (descriptor == null) {
					return false;
				}
				// Opening succeeded, so a failure on close still counts as existing.
				try {
					descriptor.close();
				}
				catch (IOException e) {
					return true;
				}
				return true;
			}
			catch (FileNotFoundException e) {
				return false;
			}
		}
		return false;
	}

	/**
	 * True for the directory itself and the paths inside it. Passing a directoryType other than
	 * 114 or 115 makes concat run on null, which throws NullPointerException.
	 */
	public static boolean isInAndroidDir(String path, int directoryType)
	{
		// 114 selects the data directory, 115 the obb directory; any other type has no directory
		return (path + "/").startsWith((directoryType != 114 ? directoryType != 115 ? null : StorageUtils.androidObbDir : StorageUtils.androidDataDir).concat("/"));
	}
}
