/*
 * Runs a second Flutter engine, started at the "videoPlayer" Dart entrypoint, inside a
 * NativeActivity whose window surface is given back to ordinary views. A transparent FlutterView
 * is the content view and holds a FrameLayout with an XBMCMainView, to which addSurfaceView adds
 * more views. Every Choreographer frame calls the native _doFrame until the activity is destroyed.
 * Dart talks to it over "tv.zalvilio.flutter/videoPlayer" (ready, finish) and the talk channel,
 * and the lifecycle callbacks are mirrored into a LifecycleRegistry.
 */
package tv.zalvilio.flutter;

import kotlin.jvm.internal.Intrinsics;

import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import annotation.CalledByNative;

import platform.FlutterViewEngine;
import platform.TransitionHelper;

import app.plugin.AppPlugin;

import io.flutter.FlutterInjector;
import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.android.TransparencyMode;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import org.xbmc.kodi.XBMCMainView;

public final class VideoActivity extends NativeActivity
        implements Choreographer.FrameCallback, LifecycleOwner, MethodChannel.MethodCallHandler {

    /**
     * Application context set in onCreate, used to build the engine, the FlutterView and
     * XBMCMainView.
     */
    public Context mContext;
    /**
     * Raw "context" Intent extra, passed unchanged as the argument of the ready call.
     */
    public String mParams;
    /**
     * Created in the constructor so that getLifecycle works before onCreate; its state follows the
     * activity callbacks.
     */
    public final LifecycleRegistry mLifecycleRegistry;
    /**
     * Channel to the videoPlayer Dart code; this activity handles its calls and sends ready over
     * it.
     */
    public MethodChannel mChannel;
    public FlutterViewEngine flutterViewEngine;
    public FlutterView flutterView;

    /**
     * Read by getDisplayRect to get the window size.
     */
    public View mDecorView;
    public static VideoActivity instance;
    /**
     * Holds XBMCMainView and every view added by addSurfaceView, stacked inside the FlutterView.
     */
    public FrameLayout mVideoSurfaceFrame;

    /**
     * The static instance points to the most recently constructed activity until it is destroyed.
     */
    public VideoActivity() {
        instance = this;
        mLifecycleRegistry = new LifecycleRegistry(this);
        mLifecycleRegistry.setCurrentState(Lifecycle.State.INITIALIZED);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context applicationContext = this.getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        this.mContext = applicationContext;

        // 设置窗口属性，保持屏幕常亮
        this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mLifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);

        // 从 Intent 中获取 context 参数，并检查是否为null
        String context = this.getIntent().getStringExtra("context");
        // Throws if the launching Intent has no "context" string extra, so this activity has to be
        // started with one.
        Intrinsics.checkNotNull(context);
        mParams = context;

        // 获取 DecorView 并设置为类属性，接管窗口 surface
        View decorView = this.getWindow().getDecorView();
        Intrinsics.checkNotNullExpressionValue(decorView, "getDecorView(...)");
        mDecorView = decorView;
        // NativeActivity takes the window surface for native drawing in its onCreate; passing null
        // releases it so the view hierarchy set below can draw.
        this.getWindow().takeSurface(null);

        // 获取 FlutterEngine 的实例
        FlutterEngine flutterEngine = new FlutterEngine(mContext);
        // A new engine, separate from MainActivity's, running the videoPlayer function from the
        // app bundle.
        flutterEngine.getDartExecutor().executeDartEntrypoint(
                new DartExecutor.DartEntrypoint(FlutterInjector.instance().flutterLoader().findAppBundlePath(), "videoPlayer")
        );

        GeneratedPluginRegistrant.registerWith(flutterEngine);

        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        mChannel = new MethodChannel(messenger, "tv.zalvilio.flutter/videoPlayer");
        mChannel.setMethodCallHandler(this);

        // 注册 tv.zalvilio.flutter/talk 通道，用于 Dart 代码与原生代码之间的通信
        new MethodChannel(messenger, "tv.zalvilio.flutter/talk").setMethodCallHandler(new AppPlugin(this));

        // 创建 FlutterView 实例，采用透明模式
        flutterView = new FlutterView(mContext, TransparencyMode.transparent);
        flutterViewEngine = new FlutterViewEngine(flutterEngine);

        // 绑定 Activity 与 FlutterView，两者都就绪后再连接引擎
        flutterViewEngine.activity = this;
        // attach runs once both activity and flutterView are set. The second check triggers it
        // here; the first fires only if the wrapper already held a view.
        if (flutterViewEngine.flutterView != null) {
            flutterViewEngine.attach();
        }
        flutterViewEngine.flutterView = flutterView;
        if (flutterViewEngine.activity != null) {
            flutterViewEngine.attach();
        }

        // 创建 FrameLayout 实例，用于存放视频表面视图
        mVideoSurfaceFrame = new FrameLayout(this);

        // 创建 XBMCMainView 实例
        View xbmcMainView = new XBMCMainView(mContext);

        // 将 XBMCMainView 添加到 FrameLayout 中
        mVideoSurfaceFrame.addView(xbmcMainView);

        // 将 FrameLayout 添加到 FlutterView 下
        flutterView.addView(mVideoSurfaceFrame);

        // 使用 FlutterView 作为 Activity 的内容视图，开始显示 Flutter UI
        setContentView(flutterView);

        // Frame callbacks start only after the view tree is in place.
        Choreographer.getInstance().postFrameCallback(this);

        // 发送消息给 Dart 代码，告知已准备好
        mChannel.invokeMethod("ready", mParams);
    }

    @Override
    public final void finish() {
        super.finish();
        // Runs after super.finish. Android 14 and later use TransitionHelper, and older versions
        // get the close_enter and close_exit animations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {    //大于等于 Android U
            TransitionHelper.disableTransition(this);
        } else {
            this.overridePendingTransition(R.anim.close_enter, R.anim.close_exit);
        }
    }

    /**
     * 监听 Flutter 通道的调用事件，目前只监听 finish 事件以关闭当前 Activity
     *
     * @param call   The method invoked on Android.
     * @param result A {@link Result} used for submitting the result of the call.
     */
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Any other method name gets notImplemented; finish replies with success(null) after
        // finishing.
        if (call.method.equals("finish")) {
            finish();
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    /**
     * 返回键行为，在此处转发给 Dart 代码
     */
    @Override
    public void onBackPressed() {
        // super is not called, so Back never closes the activity directly; Dart pops its route and
        // can close the activity by calling finish over the channel.
        flutterViewEngine.engine.getNavigationChannel().popRoute();
    }

    /**
     * 提供 C++ 渲染器逻辑
     *
     * @param frameTimeNanos 当前帧开始渲染的时间（纳秒）
     */
    public static native void _doFrame(long frameTimeNanos);

    public static native String[] _showPlaySelection(String path);

    /**
     * 帧回调，用于 C++ 渲染器逻辑
     *
     * @param frameTimeNanos The time in nanoseconds when the frame started being rendered, in the {@link
     *          System#nanoTime()} timebase. Divide this value by {@code 1000000} to convert it to a
     *          {@link SystemClock#uptimeMillis()} time base.
     */
    @Override
    public final void doFrame(long frameTimeNanos) {
        // Choreographer callbacks fire once, so the callback is posted again before the native
        // call to keep a callback every frame; onDestroy removes it.
        Choreographer.getInstance().postFrameCallback(this);
        _doFrame(frameTimeNanos);
    }

    public final void addSurfaceView(View v) {
        Intrinsics.checkNotNullParameter(v, "v");
        // Before onCreate the frame is null and this throws UninitializedPropertyAccessException.
        ViewGroup viewGroup = mVideoSurfaceFrame;
        if (viewGroup != null) {
            viewGroup.addView(v);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("mVideoSurfaceFrame");
            throw null;
        }
    }

    /**
     * 获取显示信息
     *
     * @return 显示信息
     */
    @CalledByNative
    public final Rect getDisplayRect() {
        // Starts as an empty rect; right and bottom take the root view's width and height. If
        // mDecorView is still null before onCreate, or anything else fails, the result is 0,0,0,0.
        Rect result = new Rect();
        result.top = 0;
        result.left = 0;
        result.right = 0;
        result.bottom = 0;

        try {
            result.right = mDecorView.getRootView().getWidth();
            result.bottom = mDecorView.getRootView().getHeight();
        } catch (Exception e) {
        }

        return result;
    }

    @Override
    public final void onResume() {
        super.onResume();
        mLifecycleRegistry.setCurrentState(Lifecycle.State.RESUMED);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The registry follows the usual androidx mapping: onStart and onPause give STARTED,
        // onResume gives RESUMED, and onStop returns to CREATED.
        mLifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
    }

    @Override
    public final void onPause() {
        super.onPause();
        mLifecycleRegistry.setCurrentState(Lifecycle.State.STARTED);
    }

    @Override
    public final void onStop() {
        super.onStop();
        mLifecycleRegistry.setCurrentState(Lifecycle.State.CREATED);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Removing the callback stops the native _doFrame calls; instance is cleared only if no
        // newer VideoActivity has replaced it.
        Choreographer.getInstance().removeFrameCallback(this);
        if (instance == this) {
            instance = null;
        }
        mLifecycleRegistry.setCurrentState(Lifecycle.State.DESTROYED);
    }

    @Override
    public final Lifecycle getLifecycle() {
        return mLifecycleRegistry;
    }

    /**
     * 用户离开当前活动时调用
     */
    @Override
    public final void onUserLeaveHint() {
        // Forwarded to the engine only while flutterViewEngine holds both the activity and the
        // view, the same condition attach waits for.
        if (flutterViewEngine.activity != null && flutterViewEngine.flutterView != null) {
            flutterViewEngine.engine.getActivityControlSurface().onUserLeaveHint();
        }
        super.onUserLeaveHint();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Same guard as onUserLeaveHint; super runs afterwards in either case.
        if (flutterViewEngine.activity != null && flutterViewEngine.flutterView != null) {
            flutterViewEngine.engine.getActivityControlSurface().onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
