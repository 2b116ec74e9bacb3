/*
 * Stands in for the uni-app host in Robolectric tests. The constructor points external storage at
 * ROOT, registers the providers, installs the viewer app, builds the activity and loads the plugin
 * modules, so it must finish before any call. A call invokes a module method through reflection
 * with proxy callbacks, then answer drives the main looper and replies to each dialog, permission
 * request and started activity until nothing new appears. Both steps print into lines. The last
 * dialog, the last permission request and the toast count live in fields, so nothing an earlier
 * call already handled is handled again.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.provider.DocumentsContract;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;

import device.ExternalStorageDocumentsProvider;
import device.MediaIndexProvider;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Does the uni-app runtime's part under Robolectric: a device whose external storage is
 * /storage/emulated/0, with a media index, a documents provider and one other app; an Activity for
 * the app; the modules that package.json names, each handed its SDK instance; calls made by method
 * name with JSON options and a callback; and a user who answers what a call asks of the system.
 */
public class HostRuntime {
    /**
     * Used as the external storage directory and the public directory, and put in place of "~" by
     * write.
     */
    public static final File ROOT = new File("/storage/emulated/0");
    public static final String OTHER_APP = "com.example.viewer";

    /**
     * The single activity whose shadow answer inspects, and which every module's SDK instance
     * wraps.
     */
    public final Activity activity;
    /**
     * Keyed by the plugin name from package.json, kept in file order, which is the order in which
     * results are delivered to modules.
     */
    public final Map<String, UniModule> modules = new LinkedHashMap<>();
    /** Each callback and each request to the system, one line each, in order. */
    public final List<String> lines = new ArrayList<>();
    /**
     * Every intent that answer took from the activity, including those not started for a result.
     */
    public final List<Intent> startedActivities = new ArrayList<>();
    private final PrintStream out;
    /**
     * These three last across calls; toasts counts the toasts already printed, so only newer ones
     * are reported.
     */
    private AlertDialog lastDialog;
    private ShadowActivity.PermissionsRequest lastPermissions;
    private int toasts;

    public HostRuntime(PrintStream out) throws Exception {
        this.out = out;
        // The directory must exist before the shadows point storage at it, or writes under it
        // fail.
        ROOT.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(ROOT.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(ROOT.toPath());
        ShadowEnvironment.addExternalDir(ROOT.getPath());
        Context app = RuntimeEnvironment.getApplication();
        // Only the documents provider gets an action, so only it can be found by querying for the
        // documents provider interface.
        register(new ExternalStorageDocumentsProvider(), ExternalStorageDocumentsProvider.AUTHORITY, DocumentsContract.PROVIDER_INTERFACE);
        register(new MediaIndexProvider(), "media", null);
        installViewer(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // All-files access starts off; answer turns it on only when the user allows the settings
        // screen.
        setAllFilesAccess(AppOpsManager.MODE_DEFAULT);
        // Read from the working directory; plugins are listed under
        // _dp_nativeplugin.android.plugins, each with a name and a class.
        JSONObject descriptor = JSON.parseObject(new String(Files.readAllBytes(Path.of("package.json")), "UTF-8"));
        for (Object each : descriptor.getJSONObject("_dp_nativeplugin").getJSONObject("android").getJSONArray("plugins")) {
            JSONObject plugin = (JSONObject) each;
            // Each plugin class needs a no-argument constructor.
            UniModule module = (UniModule) Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();
            // Every module gets its own SDK instance, all wrapping the same activity.
            module.setSDKInstance(new UniSDKInstance(activity));
            modules.put(plugin.getString("name"), module);
        }
    }

    private static void register(ContentProvider provider, String authority, String action) {
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.name = provider.getClass().getName();
        info.packageName = "android";
        info.exported = true;
        info.grantUriPermissions = true;
        // Robolectric creates a fresh provider from the class, so the instance passed in is used
        // only for its class.
        Robolectric.buildContentProvider(provider.getClass()).create(info);
        if (action != null) {
            // With an action, the provider is also added to the package manager with an intent
            // filter, so queries for that action resolve to it.
            PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
            shadowOf(packageManager).addOrUpdateProvider(info);
            shadowOf(packageManager).addIntentFilterForProvider(new ComponentName(info.packageName, info.name), new IntentFilter(action));
        }
    }

    /** Another app on the device, whose one activity views and receives any file. */
    private static void installViewer(Context app) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = OTHER_APP;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = OTHER_APP;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName component = new ComponentName(OTHER_APP, OTHER_APP + ".ViewerActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        for (String action : new String[]{Intent.ACTION_VIEW, Intent.ACTION_SEND}) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            filter.addDataType("*/*");
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
        }
    }

    /**
     * Calls a module's method marked for JS as the runtime does, then answers the system as a user
     * who allows, or who declines when allow is false. Returns what the callbacks got.
     */
    public List<Object> call(String moduleName, String methodName, JSONObject options, boolean allow) throws Exception {
        UniModule module = modules.get(moduleName);
        List<Object> results = new ArrayList<>();
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(methodName)
                    || !(method.isAnnotationPresent(JSMethod.class) || method.isAnnotationPresent(UniJSMethod.class))) {
                continue;
            }
            // Each JSONObject parameter receives the options, or an empty object when they are
            // null; every other parameter receives a proxy of its type, which must be an
            // interface.
            Object[] args = new Object[method.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                Class<?> type = method.getParameterTypes()[i];
                args[i] = type == JSONObject.class ? (options == null ? new JSONObject() : options)
                        : Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, a) -> {
                            // Only methods named invoke are recorded; every other proxy method
                            // returns null. For example, invoke with {"code":0} adds that object
                            // to results and prints "mod.fn {"code":0}", while a String argument
                            // is printed as is.
                            if (m.getName().equals("invoke")) {
                                results.add(a[0]);
                                print(moduleName + "." + methodName + " " + (a[0] instanceof String ? a[0] : JSON.toJSONString(a[0])));
                            }
                            return null;
                        });
            }
            // Work the method posts to the main looper runs only later, when answer idles it, so
            // callbacks may arrive during answer.
            method.invoke(module, args);
            answer(allow);
            return results;
        }
        // Reached when no public method of that name carries either JS annotation.
        throw new NoSuchMethodException(moduleName + "." + methodName);
    }

    private void print(String line) {
        lines.add(line);
        if (out != null) {
            out.println(line);
        }
    }

    /** Answers each new request of a step once; after a decline, what follows is only printed. */
    private void answer(boolean allow) {
        // Each pass idles the looper, reports a new toast and then handles only the first of a new
        // dialog, a new permission request or a started activity, in that order; the loop repeats
        // until a pass finds none.
        ShadowActivity shadowActivity = shadowOf(activity);
        Set<String> answered = new HashSet<>();
        boolean declined = false;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // If several toasts appeared in one pass, only the latest text is printed.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                print("toast " + ShadowToast.getTextOfLatestToast());
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ShadowActivity.PermissionsRequest permissions = shadowActivity.getLastRequestedPermission();
            Intent intent = shadowActivity.getNextStartedActivity();
            // A dialog counts as new only if it differs from the last one and is still showing;
            // its positive button is always clicked, whatever allow is.
            if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
                lastDialog = dialog;
                print("dialog " + shadowOf(dialog).getTitle() + " " + shadowOf(dialog).getMessage());
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            } else if (permissions != null && permissions != lastPermissions) {
                lastPermissions = permissions;
                // The status is left empty after a decline. With allow false, the first request
                // prints "denied" and sets declined; a later request prints with no status and
                // ends the loop unanswered.
                print("permissions " + String.join(" ", permissions.requestedPermissions) + " " + (declined ? "" : allow ? "granted" : "denied"));
                if (declined) {
                    return;
                }
                declined = !allow;
                int[] grants = new int[permissions.requestedPermissions.length];
                for (int i = 0; i < grants.length; i++) {
                    grants[i] = allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                }
                if (allow) {
                    // Granting on the application makes later permission checks in the module
                    // succeed.
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions.requestedPermissions);
                }
                // Every module receives the result, not only the caller, so each one sees request
                // codes that belong to others.
                for (UniModule module : modules.values()) {
                    module.onRequestPermissionsResult(permissions.requestCode, permissions.requestedPermissions, grants);
                }
            } else if (intent != null) {
                startedActivities.add(intent);
                ShadowActivity.IntentForResult forResult = shadowActivity.getNextStartedActivityForResult();
                String description = describe(intent);
                // A description already seen in this answer marks a repeat; answering it again
                // could loop forever if a module asks again after each reply.
                boolean repeated = !answered.add(description);
                print("activity " + description);
                // A plain startActivity is recorded with a negative request code, or with no
                // result entry at all, so it is only printed and the loop goes on.
                if (forResult == null || forResult.requestCode < 0) {
                    continue;
                }
                // After a decline, or on a repeat, the loop returns and leaves this request
                // unanswered.
                if (declined || repeated) {
                    return;
                }
                declined = !allow;
                Intent data = null;
                // The user picks the folder the picker opened at: the tree URI is built from the
                // initial URI's authority and document id.
                if (allow && Intent.ACTION_OPEN_DOCUMENT_TREE.equals(intent.getAction())) {
                    Uri initial = intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI);
                    data = new Intent().setData(DocumentsContract.buildTreeDocumentUri(initial.getAuthority(), DocumentsContract.getDocumentId(initial)));
                } else if (allow && Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION.equals(intent.getAction())) {
                    setAllFilesAccess(AppOpsManager.MODE_ALLOWED);
                }
                for (UniModule module : modules.values()) {
                    // The result is OK whenever allow is true; data is set only for the tree
                    // picker.
                    module.onActivityResult(forResult.requestCode, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
                }
            } else {
                return;
            }
        }
    }

    /** The all-files access switch of the system settings; like a device, it starts off. */
    private void setAllFilesAccess(int mode) {
        // Sets the op for this app's own uid and package, so code that checks it through
        // AppOpsManager sees the new mode.
        activity.getSystemService(AppOpsManager.class).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), activity.getPackageName(), mode);
    }

    /** Empties external storage, for a test to start from. */
    public static void wipe(File dir) {
        // Depth first, so a folder is empty before it is deleted. The directory passed in is kept,
        // and a null listing, as for a plain file, counts as empty.
        File[] files = dir.listFiles();
        for (File file : files == null ? new File[0] : files) {
            wipe(file);
            file.delete();
        }
    }

    /** Writes text to a file under external storage, making its folders; "~" stands for the root. */
    public static File write(String path, String text) throws Exception {
        // Every "~" is replaced, so "~/Download/a.txt" becomes
        // "/storage/emulated/0/Download/a.txt".
        File file = new File(path.replace("~", ROOT.getPath()));
        file.getParentFile().mkdirs();
        // Overwrites any existing content.
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /** Action, data, type, component, and the URIs and intents an intent carries. */
    public static String describe(Intent intent) {
        StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
        text.append(' ').append(intent.getData()).append(' ').append(intent.getType());
        if (intent.getComponent() != null) {
            text.append(' ').append(intent.getComponent().flattenToShortString());
        }
        Bundle extras = intent.getExtras();
        for (String key : extras == null ? new HashSet<String>() : extras.keySet()) {
            Object value = extras.get(key);
            // Array extras become lists, and nested intents are described recursively inside
            // braces.
            if (value instanceof Object[]) {
                List<String> items = new ArrayList<>();
                for (Object item : (Object[]) value) {
                    items.add(item instanceof Intent ? "{" + describe((Intent) item) + "}" : String.valueOf(item));
                }
                value = items;
            } else if (value instanceof Intent) {
                value = "{" + describe((Intent) value) + "}";
            }
            // Only URI, list and string values are kept, so extras such as flags and numbers do
            // not show in descriptions or in repeat checks.
            if (value instanceof Uri || value instanceof List || value instanceof String) {
                text.append(' ').append(key).append('=').append(value);
            }
        }
        return text.toString();
    }
}
