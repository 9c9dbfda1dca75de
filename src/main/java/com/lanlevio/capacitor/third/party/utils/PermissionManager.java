/*
 * Wraps Android runtime permission requests for one bound activity, plus the install-unknown-apps
 * permission, which is checked through PackageManager and granted on a settings screen.
 * initLauncher must run first, from onCreate, because it binds the activity and registers the two
 * result launchers that verifyPermissions later starts. verifyPermissions stores the caller's
 * callback in a shared map under a key built from the requested permission set. Each launcher
 * result rebuilds that key, removes the callback and calls it. onDestroy empties the map and
 * unbinds the activity, after which verifyPermissions, hasPermissions and openAppSettings take
 * their no-activity paths.
 */
package com.lanlevio.capacitor.third.party.utils;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 权限管理工具类
 * 功能：权限验证（含安装未知应用权限）、状态检测、系统设置跳转
 * 使用方式：
 * 1. 初始化：在Activity onCreate调用：
 *    PermissionManager.getInstance().initLauncher(activity);
 * 2. 权限验证：调用：
 *    - 检查权限：PermissionManager.getInstance().hasPermissions(new String[]{Manifest.permission.CAMERA});
 *    - 验证权限：PermissionManager.getInstance().verifyPermissions(new VerifyPermissionsCallback(){
 *          @Override
 *          public void onPermissionAllGranted() {
 *          // 权限已经都授权了
 *          }
 *          @Override
 *          public void onPermissionDeny(String[] deniedPermissions, String[] permanentDeniedPermissions) {
 *          // 请求授权, 授权失败了
 *          }
 *          });
 *    - 跳转设置：PermissionManager.getInstance().openAppSettings();
 * 3. Activity销毁在Activity的onDestroy中手动调用清理：
 *    protected void onDestroy() {
 *    super.onDestroy();
 *    PermissionManager.getInstance().onDestroy();
 *    }
 */
public class PermissionManager {
    /** 日志标签 */
    private static final String TAG = "PermissionManager";

    // ========== 单例管理 ==========
    private static volatile PermissionManager instance;

    /** 私有构造方法，防止外部实例化 */
    private PermissionManager() {
    }

    /** 获取单例实例（双重校验锁，线程安全） */
    public static PermissionManager getInstance() {
        if (instance == null) {
            synchronized (PermissionManager.class) {
                if (instance == null) {
                    // Created lazily on the first call; the volatile field plus the second null
                    // check inside the lock ensure only one instance is published when threads
                    // race here.
                    instance = new PermissionManager();
                }
            }
        }
        return instance;
    }

    // ========== 常量定义 ==========

    /** 默认需要检查的权限数组（可根据业务调整） */
    private final String[] defaultPermissions = new String[]{};

    // ========== 成员变量 ==========
    /** 绑定的Activity */
    private AppCompatActivity boundActivity;
    /**
     * Registered in initLauncher; its results reach handlePermissionResult as a map from each
     * requested permission to its grant flag.
     */
    private ActivityResultLauncher<String[]> requestPermissionLauncher;
    /**
     * Opens the install-unknown-apps settings screen; its outcome is reported through
     * handleInstallPermissionResult.
     */
    private ActivityResultLauncher<Intent> installPermissionLauncher;
    /** 权限回调存储：key = 权限组唯一标识（hashCode），value = 回调 */
    private final Map<Integer, VerifyPermissionsCallback> callbackMap = new ConcurrentHashMap<>();

    // ========== 权限回调接口 ==========

    /** 权限验证回调接口 */
    public interface VerifyPermissionsCallback {
        /** 所有权限已授予 */
        void onPermissionAllGranted();

        /**
         * 有权限被拒绝
         *
         * @param permissions 被拒绝的权限
         * @param permanentDeniedPermissions 被拒绝并勾选"不再询问"的权限
         */
        void onPermissionDeny(String[] permissions, String[] permanentDeniedPermissions);
    }

    /** 初始化权限请求启动器（必须与Activity绑定，否则无法正常工作） */
    public void initLauncher(AppCompatActivity activity) {
        // Kept so the permission checks, the settings intents and the rationale lookup in
        // handlePermissionResult all run against this activity.
        this.boundActivity = activity;

        // 初始化多权限请求启动器
        // registerForActivityResult要求在Activity的onCreate()中注册
        this.requestPermissionLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                this::handlePermissionResult
        );

        // The settings screen's result code is not used; the grant is read back from
        // PackageManager, and below Android 8.0 it is reported as not granted.
        installPermissionLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> {
                    // 检查安装权限结果
                    boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            && boundActivity.getPackageManager().canRequestPackageInstalls();
                    handleInstallPermissionResult(granted);
                }
        );
    }

    /** 处理安装未知应用权限的授权结果 */
    private void handleInstallPermissionResult(boolean granted) {
        // 从回调Map中获取并移除对应的回调
        String[] permissions = {Manifest.permission.REQUEST_INSTALL_PACKAGES};
        // Same key that verifyPermissions stores for the install permission, since both
        // generateKey overloads sort and hash the same single name.
        int key = generateKey(permissions);
        // remove makes the callback fire at most once; with nothing pending, for example after
        // onDestroy cleared the map, the result is dropped.
        VerifyPermissionsCallback callback = callbackMap.remove(key);
        if (callback == null) {
            return;
        }
        if (granted) {
            callback.onPermissionAllGranted();
        } else {
            // On refusal the install permission is listed both as denied and as permanently
            // denied; the clone gives the second array its own copy.
            callback.onPermissionDeny(permissions, permissions.clone());
        }
    }

    // ========== 核心功能 ==========

    /** 验证权限（使用默认权限列表） */
    public void verifyPermissions(VerifyPermissionsCallback callback) {
        // defaultPermissions is empty, so with a usable activity this goes straight to
        // onPermissionAllGranted.
        verifyPermissions(defaultPermissions, callback);
    }

    /**
     * 验证指定权限
     *
     * @param permissions 权限数组
     * @param callback 回调
     */
    public void verifyPermissions(String[] permissions, VerifyPermissionsCallback callback) {
        // A null callback throws, while the other bad inputs below are reported through the
        // callback.
        if (callback == null) {
            throw new IllegalArgumentException("Callback cannot be null");
        }
        if (boundActivity == null || boundActivity.isFinishing()) {
            Log.e(TAG, "Activity not bound or already destroyed");
            // With no bound activity, or one that is finishing, the request is reported as denied
            // with both arrays empty.
            callback.onPermissionDeny(new String[0], new String[0]);
            return;
        }
        if (permissions == null || permissions.length == 0) {
            Log.w(TAG, "Invalid permissions array");
            // A null or empty list counts as all granted.
            callback.onPermissionAllGranted();
            return;
        }
        // Only permissions not yet granted are asked for; for example, asking for CAMERA and
        // RECORD_AUDIO with CAMERA already granted requests RECORD_AUDIO alone, and the result map
        // later holds just that subset.
        String[] needRequest = getDeniedPermissions(boundActivity, permissions);
        if (needRequest.length == 0) {
            callback.onPermissionAllGranted();
            return;
        }
        // 分类处理权限
        List<String> normalPermissions = new ArrayList<>();
        boolean hasInstallPermission = false;
        for (String permission : needRequest) {
            // The install permission is split off because it is handled through the settings
            // screen below rather than the multi-permission launcher.
            if (Manifest.permission.REQUEST_INSTALL_PACKAGES.equals(permission)) {
                hasInstallPermission = true;
            } else {
                normalPermissions.add(permission);
            }
        }
        // 处理安装未知应用权限：跳转到设置
        if (hasInstallPermission) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Uri packageUri = Uri.parse("package:" + boundActivity.getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                // Built from a one-element list so it equals the key handleInstallPermissionResult
                // computes from its one-element array.
                int key = generateKey(Arrays.asList(Manifest.permission.REQUEST_INSTALL_PACKAGES));
                // With normal permissions pending too, they are asked for only once the install
                // permission is granted; a denial goes straight to the callback. Either way the
                // callback is called once.
                callbackMap.put(key, normalPermissions.isEmpty() ? callback : new VerifyPermissionsCallback() {
                    @Override
                    public void onPermissionAllGranted() {
                        // Re-runs the whole check with the original array; the install permission
                        // now reads as granted and drops out, so only the normal permissions still
                        // missing are requested, under their own key.
                        verifyPermissions(permissions, callback);
                    }

                    @Override
                    public void onPermissionDeny(String[] deniedPermissions, String[] permanentDeniedPermissions) {
                        callback.onPermissionDeny(deniedPermissions, permanentDeniedPermissions);
                    }
                });
                installPermissionLauncher.launch(intent);
                return;
            } else {
                // Android 8.0 以下版本默认允许安装未知应用
                normalPermissions.remove(Manifest.permission.REQUEST_INSTALL_PACKAGES);
            }
        }
        // 处理普通权限：使用 ActivityResultLauncher 请求
        if (!normalPermissions.isEmpty()) {
            // Stored under the hash of the sorted set so handlePermissionResult finds it from the
            // result map's keys, whose order may differ; a pending request for the same set shares
            // this key and its callback is replaced.
            int key = generateKey(normalPermissions);
            callbackMap.put(key, callback);
            String[] requestArray = normalPermissions.toArray(new String[0]);
            requestPermissionLauncher.launch(requestArray);
        }
    }

    /**
     * 检查权限是否已授予
     *
     * @return 返回未授予的权限数组（空数组表示所有权限已授予）
     */
    public String[] hasPermissions(String[] permissions) {
        if (boundActivity == null || boundActivity.isFinishing()) {
            Log.e(TAG, "Activity not bound or already destroyed");
            // An empty array also comes back when no activity is usable, so an empty result alone
            // does not show that the permissions are granted.
            return new String[0];
        }
        if (permissions == null || permissions.length == 0) {
            Log.w(TAG, "Invalid permissions array");
            return new String[0];
        }
        return getDeniedPermissions(boundActivity, permissions);
    }

    /** 打开应用设置页面（用于引导用户手动授权） */
    public void openAppSettings() {
        if (boundActivity == null || boundActivity.isFinishing()) {
            Log.e(TAG, "Activity not available");
            return;
        }
        // 跳转到应用详情设置页：ACTION_APPLICATION_DETAILS_SETTINGS
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.fromParts("package", boundActivity.getPackageName(), null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ACTIVITY_NEW_TASK opens the details page as its own task; nothing here observes the
        // return to the app, so a re-check goes through hasPermissions or verifyPermissions.
        boundActivity.startActivity(intent);
    }

    // ========== 私有方法（内部实现） ==========

    /** 处理权限请求结果 */
    private void handlePermissionResult(Map<String, Boolean> result) {
        // The key is rebuilt from the result map's keys, so it matches the stored key only when
        // the result covers exactly the permissions that were launched.
        List<String> permissionList = new ArrayList<>(result.keySet());
        int key = generateKey(permissionList);
        // remove, not get, so each result is delivered once; a key with no stored callback is
        // ignored.
        VerifyPermissionsCallback callback = callbackMap.remove(key);

        if (callback != null) {
            List<String> deniedList = new ArrayList<>();
            List<String> permanentDeniedList = new ArrayList<>();

            for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                String permission = entry.getKey();
                if (!entry.getValue()) {
                    deniedList.add(permission);
                    // 检查是否勾选了"不再询问"
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(boundActivity, permission)) {
                        permanentDeniedList.add(permission);
                    }
                }
            }

            if (deniedList.isEmpty()) {
                callback.onPermissionAllGranted();
            } else {
                callback.onPermissionDeny(deniedList.toArray(new String[0]), // 所有拒绝的权限
                        permanentDeniedList.toArray(new String[0])); // 被拒绝且"不再询问"的权限
            }
        }
    }

    /** 获取未授予的权限 */
    private String[] getDeniedPermissions(Context context, String[] permissions) {
        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (Manifest.permission.REQUEST_INSTALL_PACKAGES.equals(permission)) {
                // Below Android 8.0 the install permission is never reported as missing; from 8.0
                // it counts as missing until the app may request package installs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.getPackageManager().canRequestPackageInstalls()) {
                    denied.add(permission);
                }
            } else {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permission);
                }
            }
        }
        return denied.toArray(new String[0]);
    }

    /** 生成权限组唯一标识 */
    private int generateKey(List<String> permissions) {
        // Sorting first makes the key independent of order, so [RECORD_AUDIO, CAMERA] and [CAMERA,
        // RECORD_AUDIO] give the same value.
        String[] arr = permissions.toArray(new String[0]);
        Arrays.sort(arr);
        return Arrays.hashCode(arr);
    }

    /** 生成权限组唯一标识 */
    private int generateKey(String[] permissions) {
        // Sorts a clone so the caller's array keeps its order; for equal contents it returns the
        // same value as the List overload.
        String[] sorted = permissions.clone();
        Arrays.sort(sorted);
        return Arrays.hashCode(sorted);
    }

    /** Activity 销毁时使用 */
    public void onDestroy() {
        // Pending callbacks are dropped without being called, so a result arriving later finds no
        // callback and is ignored.
        callbackMap.clear();
        boundActivity = null; // 避免内存泄漏
    }
}
