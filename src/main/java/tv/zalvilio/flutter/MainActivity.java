/*
 * Hosts the Flutter UI and, when created, asks for every permission listed by PermissionRegistry
 * that is not yet granted. configureFlutterEngine wires the generated plugins, the
 * "tv.zalvilio.flutter/talk" channel handled by AppPlugin, a text-field platform view factory and
 * VideoPlugin onto the engine. onCreate removes duplicate permissions and, in debuggable builds
 * only, checks the activity state, each permission class's CREATOR, the target SDK and the
 * manifest declarations. It then adds legacy permissions for older Android versions and sorts the
 * ungranted ones into permission groups. Finally it locks the screen orientation and requests the
 * first group, handing RequestCallback the iterator over the groups that remain.
 */
package tv.zalvilio.flutter;

import text.Strings;

import request.PermissionRequest;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import app.platform.TextFieldViewFactory;

import app.plugin.AppPlugin;

import debug.DebugState;

import listener.RequestCallback;

import fragment.FragmentRequester;

import orientation.OrientationLocker;

import manifest.PermissionInfo;

import registry.PermissionRegistry;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import tv.zalvilio.flutter.plugins.VideoPlugin;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import util.ManifestInfo;
import util.PermissionListFactory;
import util.PermissionUtils;

import permission.Permission;

import manager.PermissionManager;

import handler.ResultHandler;

import org.xmlpull.v1.XmlPullParserException;

public final class MainActivity extends FlutterActivity {

    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        // Throws at once if the engine is null, before super or any registration sees it.
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        super.configureFlutterEngine(flutterEngine);
        // Generated plugins are registered first, before the custom channel, the view factory and
        // VideoPlugin below.
        GeneratedPluginRegistrant.registerWith(flutterEngine);

        // 注册 tv.zalvilio.flutter/talk 通道，用于 Dart 代码与原生代码之间的通信
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "tv.zalvilio.flutter/talk")
                .setMethodCallHandler(new AppPlugin(this));

        // 注册自定义的文本输入框视图工厂
        flutterEngine
                .getPlatformViewsController()
                .getRegistry()
                .registerViewFactory("tv.zalvilio.flutter/AndroidTextField",
                        new TextFieldViewFactory(flutterEngine.getDartExecutor().getBinaryMessenger())
                );

        VideoPlugin.Companion.registerWith(flutterEngine, this);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 请求应用所需的权限
        List<Permission> allPermissions = PermissionListFactory.create(PermissionRegistry.all());
        // Nothing below runs when every permission from the registry is already granted, so in
        // that case there is no validation, orientation lock or request.
        if (!PermissionManager.checkGranted(this, allPermissions)) {
            List<Permission> permissions = new ArrayList<>();
            if (!allPermissions.isEmpty()) {
                // Each entry first removes any earlier equal entry and then appends itself, so
                // duplicates collapse to one entry at the place of their last occurrence, as
                // judged by Permission's equals: [A, B, A] becomes [A], then [A, B], then [B, A].
                for (int i = 0; i < allPermissions.size(); i++) {
                    Permission permission = allPermissions.get(i);
                    permissions.remove(permission);
                    permissions.add(permission);
                }
            }

            // Each of the three handlers is built with its own code. resultHandler is used
            // directly when everything turns out granted, rationaleHandler goes to the per-group
            // request, and denyHandler is only passed into PermissionRequest.
            ResultHandler resultHandler = new ResultHandler(21);
            ResultHandler rationaleHandler = new ResultHandler(16);
            ResultHandler denyHandler = new ResultHandler(15);
            // Working copy that the legacy-permission step below grows in place; the same list
            // goes to the debug checks and to PermissionRequest.
            ArrayList<Permission> requestList = new ArrayList<>(permissions);

            // 从 Context 中查找所属的 Activity
            Activity activity = null;
            Context context = this;
            // Walks down the ContextWrapper base contexts until it finds an Activity or the chain
            // ends; since this object is itself an Activity, the first pass already matches.
            while (context != null) {
                if (context instanceof Activity) {
                    activity = (Activity) context;
                    break;
                }
                if (!(context instanceof ContextWrapper)) {
                    break;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }

            // Debuggability is read from the application flags once and cached in DebugState,
            // where null means not yet computed.
            if (DebugState.debuggable == null) {
                DebugState.debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            }

            // 调试版本下检查权限请求的合法性
            if (DebugState.debuggable) {
                // Every check in this block fails fast with an exception and runs only in
                // debuggable builds; release builds go straight to the availability check below.
                if (activity == null) {
                    throw new IllegalArgumentException("The instance of the context must be an activity object");
                }
                if (activity.isFinishing()) {
                    throw new IllegalStateException("The activity has been finishing, please manually determine the status of the activity");
                }
                if (activity.isDestroyed()) {
                    throw new IllegalStateException("The activity has been destroyed, please manually determine the status of the activity");
                }

                // 获取 APK 在 AssetManager 中的 cookie，用于解析清单文件
                String sourceDir = getApplicationInfo().sourceDir;
                AssetManager assets = getAssets();
                // The cookie identifies this APK among the AssetManager's loaded paths and is
                // needed to parse its manifest; 0 means not found and turns the manifest checks
                // off.
                int cookie;
                try {
                    Integer found = null;
                    if (getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.P) {
                        int sdkInt = Build.VERSION.SDK_INT;
                        // findCookieForPath is looked up only when the app targets Android 9 or
                        // later and runs on Android 9 or 10, by invoking Class.getDeclaredMethod
                        // reflectively.
                        if (sdkInt >= Build.VERSION_CODES.P && sdkInt < Build.VERSION_CODES.R) {
                            // 通过反射调用 getDeclaredMethod 访问隐藏方法 findCookieForPath
                            Method getDeclaredMethod = Class.class.getDeclaredMethod("getDeclaredMethod", String.class, Class[].class);
                            getDeclaredMethod.setAccessible(true);
                            Method findCookieForPath = (Method) getDeclaredMethod.invoke(AssetManager.class,
                                    "findCookieForPath", new Class[]{String.class});
                            if (findCookieForPath != null) {
                                findCookieForPath.setAccessible(true);
                                found = (Integer) findCookieForPath.invoke(getAssets(), sourceDir);
                            }
                        }
                    }
                    // In every other case, or when that lookup gave null, addAssetPath on the APK
                    // path supplies the cookie.
                    if (found == null) {
                        found = (Integer) assets.getClass().getDeclaredMethod("addAssetPath", String.class)
                                .invoke(assets, sourceDir);
                    }
                    cookie = found != null ? found : 0;
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    cookie = 0;
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    cookie = 0;
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    cookie = 0;
                }

                ManifestInfo manifestInfo = null;
                if (cookie != 0) {
                    try {
                        // If parsing throws, manifestInfo stays null. A manifest for another
                        // package is dropped as well, and in both cases the per-permission
                        // manifest check is skipped.
                        manifestInfo = PermissionManager.parseManifest(this, cookie);
                        // 清单文件不属于当前应用时忽略
                        if (!PermissionUtils.areEqual(getPackageName(), manifestInfo.packageName)) {
                            manifestInfo = null;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (XmlPullParserException e) {
                        e.printStackTrace();
                    }
                }

                // An empty request list is rejected only in debug builds; release builds instead
                // return at the isEmpty check after PermissionRequest is built.
                if (requestList.isEmpty()) {
                    throw new IllegalArgumentException("The requested permission cannot be empty");
                }

                // Each permission class must act as a Parcelable. It needs a readable static
                // CREATOR of type Parcelable.Creator, declared with exactly one type argument that
                // is the permission class or a subclass of it, and newArray(0) must return
                // non-null.
                for (Permission permission : requestList) {
                    Class<?> permissionClass = permission.getClass();
                    String name = permissionClass.getName();
                    Field creatorField;
                    try {
                        // getDeclaredField looks only at the concrete class, so a CREATOR
                        // inherited from a superclass is not found and the check fails.
                        creatorField = permission.getClass().getDeclaredField("CREATOR");
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                        creatorField = null;
                    }
                    if (creatorField == null) {
                        throw new IllegalArgumentException("This permission class does not define the CREATOR field");
                    }
                    Object creator;
                    try {
                        // The field is read with a null target because it must be static; any
                        // exception, for example when access is denied, is turned into an
                        // IllegalArgumentException.
                        creator = creatorField.get(null);
                    } catch (Exception e) {
                        throw new IllegalArgumentException(Strings.concat("The CREATOR field in the ", name,
                                " has an access exception. Please modify CREATOR field with \"public static final\""));
                    }
                    if (!(creator instanceof Parcelable.Creator)) {
                        throw new IllegalArgumentException("The CREATOR field in this " + name + " is not of type "
                                + Parcelable.Creator.class.getName());
                    }
                    Type genericType = creatorField.getGenericType();
                    if (!(genericType instanceof ParameterizedType)) {
                        throw new IllegalArgumentException(Strings.concat("The generic type defined for the CREATOR field in this ",
                                name, " is empty"));
                    }
                    Type[] actualTypeArguments = ((ParameterizedType) genericType).getActualTypeArguments();
                    if (actualTypeArguments.length != 1) {
                        throw new IllegalArgumentException(Strings.concat("The number of generics defined in the CREATOR field of this ",
                                name, " can only be one"));
                    }
                    Type type = actualTypeArguments[0];
                    if (!(type instanceof Class) || !permissionClass.isAssignableFrom((Class<?>) type)) {
                        throw new IllegalArgumentException(Strings.concat("The generic type defined in the CREATOR field of this ",
                                name, " is incorrect"));
                    }
                    if (((Parcelable.Creator<?>) creator).newArray(0) == null) {
                        throw new IllegalArgumentException(Strings.concat("The newArray method of the CREATOR field in this ",
                                name, " returns an empty value. This method cannot return an empty value"));
                    }
                    // For example, a permission with minimum target 30 in an app that targets 29
                    // throws here.
                    int minTargetSdk = permission.getMinTargetSdkVersion();
                    if (activity.getApplicationInfo().targetSdkVersion < minTargetSdk) {
                        throw new IllegalStateException("Request \"" + permission.getPermissionName()
                                + "\" permission, The targetSdkVersion SDK must be " + minTargetSdk
                                + " or more, if you do not want to upgrade targetSdkVersion, please apply with the old permission");
                    }
                    // matchedInfo is the first declared entry with the same name, or null if the
                    // permission is not declared; the permission class decides what either case
                    // means.
                    if (manifestInfo != null) {
                        ArrayList<PermissionInfo> declaredPermissions = manifestInfo.permissions;
                        String permissionName = permission.getPermissionName();
                        PermissionInfo matchedInfo = null;
                        for (PermissionInfo info : declaredPermissions) {
                            if (PermissionUtils.areEqual(info.name, permissionName)) {
                                matchedInfo = info;
                                break;
                            }
                        }
                        permission.checkManifestPermission(activity, requestList, manifestInfo, declaredPermissions, matchedInfo);
                    }
                    // Runs whether or not a usable manifest was found.
                    permission.checkCompatibility(activity, requestList);
                }
            }

            // Applies to every build type; in release builds this is the first place where a
            // missing or closing activity stops the request.
            if (PermissionUtils.isActivityUnavailable(activity)) {
                return;
            }

            // 在低版本系统上补充对应的旧权限
            synchronized (PermissionManager.class) {
                // Permissions newer than the running Android version get their legacy permissions
                // inserted right after them, skipping any already in the list. With SDK below X's
                // version, [X] with legacy [O1, O2] becomes [X, O1, O2].
                for (int index = 0; index < requestList.size(); index++) {
                    Permission permission = requestList.get(index);
                    if (Build.VERSION.SDK_INT >= permission.getFromAndroidVersion()) {
                        continue;
                    }
                    List<Permission> oldPermissions = permission.getOldPermissions();
                    if (oldPermissions == null || oldPermissions.isEmpty()) {
                        continue;
                    }
                    for (Permission oldPermission : oldPermissions) {
                        if (PermissionUtils.containsPermission(requestList, oldPermission)) {
                            continue;
                        }
                        // index moves forward before each insertion, so legacy entries keep their
                        // order, and the outer loop steps past them instead of expanding them
                        // again.
                        index++;
                        requestList.add(index, oldPermission);
                    }
                }
            }

            // Checked again after the legacy permissions were added; if all are granted,
            // resultHandler is told of success at once and no fragment or request is created.
            if (PermissionManager.checkGranted(this, requestList)) {
                ResultHandler.handle(requestList, true, resultHandler);
                return;
            }

            FragmentRequester requester;
            // FlutterActivity extends the platform Activity rather than FragmentActivity, so for
            // this class the platform FragmentManager branch is taken; the last argument tells the
            // two kinds apart.
            if (activity instanceof FragmentActivity) {
                FragmentActivity fragmentActivity = (FragmentActivity) activity;
                requester = new FragmentRequester(fragmentActivity, fragmentActivity.getSupportFragmentManager(), 1);
            } else {
                requester = new FragmentRequester(activity, activity.getFragmentManager(), 0);
            }
            PermissionRequest permissionRequest = new PermissionRequest(activity, requestList, requester,
                    rationaleHandler, denyHandler, resultHandler);
            // An empty list ends here without complete being called.
            if (requestList.isEmpty()) {
                return;
            }

            // 按权限组划分尚未授予的权限
            List<List<Permission>> groups = new ArrayList<>(requestList.size());
            // handled records every permission already grouped or skipped, so each lands in at
            // most one group. Ungranted permissions that apply to this Android version are grouped
            // by getPermissionGroup, and those with no group become single-item lists.
            List<Permission> handled = new ArrayList<>(requestList.size());
            for (int i = 0; i < requestList.size(); i++) {
                Permission permission = requestList.get(i);
                if (PermissionUtils.containsPermission(handled, permission)) {
                    continue;
                }
                handled.add(permission);
                if (permission.getFromAndroidVersion() > Build.VERSION.SDK_INT || permission.isGrantedPermission(activity, true)) {
                    continue;
                }
                String group = permission.getPermissionGroup();
                if (TextUtils.isEmpty(group)) {
                    groups.add(PermissionUtils.asList(new Permission[]{permission}));
                    continue;
                }
                List<Permission> sameGroup = null;
                // The scan starts at i, so the current permission comes first: [A(g1), B(g2),
                // C(g1)], all ungranted, gives the groups [A, C] and [B], and C is later skipped
                // as handled.
                for (int j = i; j < requestList.size(); j++) {
                    Permission other = requestList.get(j);
                    if (PermissionUtils.equalsText(other.getPermissionGroup(), group)
                            && other.getFromAndroidVersion() <= Build.VERSION.SDK_INT
                            && !other.isGrantedPermission(activity, true)) {
                        if (sameGroup == null) {
                            sameGroup = new ArrayList<>();
                        }
                        sameGroup.add(other);
                        if (!PermissionUtils.containsPermission(handled, other)) {
                            handled.add(other);
                        }
                    }
                }
                // A group is kept only when checkGranted reports that it is not fully granted.
                if (sameGroup != null && !sameGroup.isEmpty() && !PermissionManager.checkGranted(activity, sameGroup)) {
                    if (!sameGroup.isEmpty()) {
                        groups.add(sameGroup);
                    }
                }
            }

            // Every permission was either granted, not applicable to this Android version or
            // already handled, so the request completes without asking.
            if (groups.isEmpty()) {
                permissionRequest.complete();
                return;
            }

            // 取出第一组非空的权限开始请求
            Iterator<List<Permission>> iterator = groups.iterator();
            List<Permission> currentGroup = null;
            // Moves to the first non-empty group and leaves the iterator just past it for
            // RequestCallback.
            while (iterator.hasNext() && (currentGroup == null || currentGroup.isEmpty())) {
                currentGroup = iterator.next();
            }
            if (currentGroup != null && !currentGroup.isEmpty()) {
                Activity requestActivity = permissionRequest.activity;
                FragmentRequester requestRequester = permissionRequest.requester;
                ResultHandler requestHandler = permissionRequest.rationaleHandler;

                // 请求期间锁定当前屏幕方向
                synchronized (OrientationLocker.class) {
                    // Locks only when the activity has not asked for an orientation of its own. It
                    // pins the current portrait or landscape, reversed when
                    // OrientationLocker.isReversed says so, and records the value under the
                    // activity's hashCode; any other orientation stays unlocked.
                    if (requestActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                        try {
                            int orientation = requestActivity.getResources().getConfiguration().orientation;
                            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                                int requestedOrientation = OrientationLocker.isReversed(requestActivity)
                                        ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                                        : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                                requestActivity.setRequestedOrientation(requestedOrientation);
                                OrientationLocker.lockedOrientations.put(requestActivity.hashCode(), requestedOrientation);
                            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                int requestedOrientation = OrientationLocker.isReversed(requestActivity)
                                        ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                                        : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                                requestActivity.setRequestedOrientation(requestedOrientation);
                                OrientationLocker.lockedOrientations.put(requestActivity.hashCode(), requestedOrientation);
                            }
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Only the first group is requested here, with the rationale handler;
                // RequestCallback receives the request, the iterator and the same activity,
                // requester and handler.
                PermissionRequest.requestPermissions(requestActivity, currentGroup, requestRequester, requestHandler,
                        new RequestCallback(permissionRequest, iterator, requestActivity, requestRequester, requestHandler));
                return;
            }
            permissionRequest.complete();
        }
    }

    public static final int DEFAULT_VALUE = 0;

}
