/*
 * Bridges uni-app JavaScript calls to device media. Three methods return FileService's image,
 * audio or video lists as JSON strings, and one deletes a file by path. Each call first saves its
 * options, callback and a Runnable that repeats the call, then runs checkPermission. Without write
 * permission, a prompt leads to a system permission request. onRequestPermissionsResult then runs
 * the saved Runnable or reports denial to the saved callback. These fields are shared, so a later
 * call overwrites them, and only the latest call is repeated or answered.
 */
package com.example.jlplugin.module;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.example.jlplugin.module.entity.MediaFile;
import com.example.jlplugin.module.utils.FileService;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.List;

public class TestModule extends UniModule {
    /**
     * Set true by checkPermission or by a granted request, and cleared only by a denied request. A
     * failed check leaves the earlier value in place.
     */
    boolean havePermission = false;
    /**
     * Callback and options of the latest call. The pending Runnable reads these fields when it
     * runs, not the values the call was made with.
     */
    UniJSCallback callback;
    JSONObject json;
    // 授权后重新执行的调用
    Runnable pending;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * When permission is held, invokes the callback with a JSON array string. Otherwise it returns
     * with no reply, and the reply comes later through pending.
     */
    @UniJSMethod
    public void getImageList(JSONObject options, UniJSCallback callback) {
        this.json = options;
        this.callback = callback;
        this.pending = () -> getImageList(json, this.callback);
        checkPermission();
        if (havePermission) {
            List<MediaFile> mediaFiles = FileService.getImages(mWXSDKInstance.getContext());
            String jsonStr = JSONArray.toJSONString(mediaFiles);
            callback.invoke(jsonStr);
        }
    }

    @UniJSMethod
    public void getAudioList(JSONObject options, UniJSCallback callback) {
        this.json = options;
        this.callback = callback;
        this.pending = () -> getAudioList(json, this.callback);
        checkPermission();
        if (havePermission) {
            List<MediaFile> mediaFiles = FileService.getAudio(mWXSDKInstance.getContext());
            String jsonStr = JSONArray.toJSONString(mediaFiles);
            callback.invoke(jsonStr);

        }


    }

    /**
     * Same flow for video entries, which carry width, height and duration.
     */
    @UniJSMethod
    public void getVideoList(JSONObject options, UniJSCallback callback) {
        this.json = options;
        this.callback = callback;
        this.pending = () -> getVideoList(json, this.callback);
        checkPermission();
        if (havePermission) {
            List<MediaFile> list = FileService.getVideo(mWXSDKInstance.getContext());
            String jsonStr = JSONArray.toJSONString(list);
            callback.invoke(jsonStr);

        }

    }

    /**
     * Replies with code 1 and a success message, or code 0 when the file is absent or delete
     * returns false.
     */
    @UniJSMethod
    public void delFile(JSONObject options, UniJSCallback callback) {
        this.json = options;
        this.callback = callback;
        this.pending = () -> delFile(json, this.callback);
        // Read before the permission check, so options is needed even when the call is deferred.
        String path = options.getString("path");

        checkPermission();
        if (havePermission) {

            File file = new File(path);
            if (!file.exists()) {
                callback.invoke(new JSONObject() {{
                    put("code", 0);
                    put("result", "文件不存在，文件删除失败");

                }}
                );
            } else {
                boolean deleted = file.delete();
                callback.invoke(new JSONObject() {{
                    put("code", deleted ? 1 : 0);
                    put("result", deleted ? "文件删除成功" : "文件删除失败");
                }}
                );

            }
        }
    }



    private AlertDialog dialog;

    /**
     * Only on API 23 and later is WRITE_EXTERNAL_STORAGE checked at run time; below that,
     * havePermission is simply set true.
     */
    private void checkPermission() {
        // 检查系统版本是否为6.0（API 23）及以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 获取执行WRITE_EXTERNAL_STORAGE这个可能危险的动作的状态
            int writeState = ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // 判断权限是否允许、这个权限是否被授权了，以便后面根据状态做下一步的操作
            if (writeState == PackageManager.PERMISSION_GRANTED) {
                havePermission = true;
            } else {
                // Dismisses a prompt left from an earlier call so at most one is showing.
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }
                // 当SDK版本>=23时，先弹框提示用户开启权限
                dialog = new AlertDialog.Builder(mWXSDKInstance.getContext())
                        .setTitle("提示")
                        .setMessage("请开启文件访问权限，否则无法正常使用应用！")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            // The module context is cast to Activity, so this needs the module to
                            // run inside an Activity. Both storage permissions are requested,
                            // though only write access was checked.
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();

                                // 主动请求权限（系统只弹框询问用户是否授权）
                                ActivityCompat.requestPermissions((Activity) mWXSDKInstance.getContext(),
                                        PERMISSIONS_STORAGE,
                                        REQUEST_EXTERNAL_STORAGE);
                            }
                        })
                        .create();

                dialog.show();


            }
        } else {
            // 当SDK版本<23时，跳过手动授权动态权限
            havePermission = true;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE:
                // 如果请求被取消，那么grantResults数组为空
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // 请求被允许操作
                    havePermission = true;
                    // Reruns the saved call; it checks permission again and then delivers its
                    // result to the saved callback.
                    pending.run();
                    Toast.makeText(mWXSDKInstance.getContext(), "授权成功！", Toast.LENGTH_SHORT).show();
                } else {
                    // 否则请求被拒绝，告知调用方
                    havePermission = false;
                    // Denial is reported as code 0 to the latest callback, including a cancelled
                    // request whose grantResults is empty.
                    callback.invoke(new JSONObject() {{
                        put("code", 0);
                        put("result", "授权被拒绝");
                    }});
                    Toast.makeText(mWXSDKInstance.getContext(), "授权被拒绝！", Toast.LENGTH_SHORT).show();
                }
                break;
        }

    }


}
