/*
 * Hosts the game's native engine in a full-screen activity and connects it to Android services. On
 * creation it loads the native libraries, starts crash reporting and hides the system bars. Once
 * storage permission is held, initMalody chooses a writable base directory, refreshes bundled
 * files there, and passes the device model, audio format and that path to the engine. Static
 * methods let engine code lock rotation, hide bars, pick files, show a web page, open a file
 * elsewhere or check for updates; they go through the saved activity on the UI thread, and results
 * reach the engine via NativeBridge on the GL thread. Incoming links are queued through a Handler
 * and forwarded after a delay.
 */
package me.torveza.malody;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.tencent.bugly.crashreport.BuglyLog;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

import me.torveza.malody.util.HttpUtil;
import me.torveza.malody.util.IOUtil;
import me.torveza.malody.util.ShortCut;
import me.torveza.malody.widget.SelectDialog;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONObject;

/**
 * Click handling serves only the web panel's close label, and the audio focus callback does
 * nothing; focus is requested in onResume and given up in onPause.
 */
public class AppActivity extends Cocos2dxActivity implements View.OnClickListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Request code that onRequestPermissionsResult matches to recognise the storage-permission
     * answer.
     */
    private static final int REQ_WRITE = 0x03;

    /**
     * Set in onCreate; the static entry points that use it return without effect while it is null.
     */
    private static AppActivity activity = null;
    /**
     * Holds versionCode as text once initMalody reads it, and stays "0" if that lookup fails;
     * copyResource compares it with the .version file.
     */
    private static String LIB_VERSION = "0";
    /**
     * versionName, appended to the web view user agent on small screens.
     */
    private static String APP_VERSION = "";
    /**
     * Fetched by the update check, whose JSON reply must carry code 0 and data.version.
     */
    public static final String CGI_CONFIG = "http://m.game-portal.example/cgi/config";
    /**
     * The what-code of link messages sent by processURI and read by the handler.
     */
    private static final int MSG_SCHEMA = 2;
    /**
     * Keys in the "malody" preferences: one marks that the shortcut was made, the other keeps the
     * chosen base directory so later launches reuse it.
     */
    private static final String CFG_HAS_ICON = "init_icon";
    private static final String CFG_BASE_PATH = "base_path";

    /**
     * Volatile because the update worker thread clears it while the UI thread reads it.
     */
    private volatile boolean mChecking = false;
    private boolean mFirstInit = false;
    /**
     * True from openWebview until closeWebview; the back key checks it to decide whether the web
     * panel gets the key.
     */
    private boolean mWebviewShow = false;
    /**
     * Writable root picked by setupStorage; used as the engine path, the target for copied files
     * and the update download folder.
     */
    private String baseDir;
    /**
     * Created once by openWebview and kept for later calls.
     */
    private WebView mWebView;
    private RelativeLayout mWebViewRoot;
    private Cocos2dxGLSurfaceView mGLSurfaceView;

    /**
     * 处理schema消息
     */
    private Handler handler = new Handler() {
        // The handler is constructed with the activity on the main thread, so messages are handled
        // there; the bundle key "url" holds the link text.
        @Override
        public void handleMessage(Message msg) {
            // Bundles that processURI sends without a "url" entry stop at the empty check below.
            if (msg.what == MSG_SCHEMA) {
                final Bundle bundle = msg.getData();
                if (bundle == null)
                    return;
                final String url = bundle.getString("url");
                if (TextUtils.isEmpty(url))
                    return;
                // Engine calls go through the GL thread, so the link is posted there instead of
                // being passed from the main thread.
                runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        NativeBridge.nativeHandleSchema(url);
                    }
                });
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // save activity for cocos callback
        activity = this;

        // The libraries are loaded before super.onCreate starts the engine, so the NativeBridge
        // methods can resolve; a failure is only logged.
        try {
            System.loadLibrary("fmod");
            System.loadLibrary("bass");
            System.loadLibrary("malodycpp");
        } catch (Exception e) {
            Log.e("App", "Failed to load so");
        }

        // Crash reports start under user id "-1" until SetUserId supplies the real id.
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false);
        CrashReport.setUserId("-1");

        // Window features must be requested before any content view is set, so this and the flags
        // below come before super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        hideSystemUI();

        getWindow().setFormat(PixelFormat.RGBX_8888);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // When the system brings the bars back, for example after a swipe, the FULLSCREEN bit is
        // clear and the bars are hidden again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        hideSystemUI();
                    }
                }
            });
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setNavigationBarColor(Color.TRANSPARENT);

        // Volume keys adjust the music stream, which the game audio uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        super.onCreate(savedInstanceState);

        // From API 23 the permission is granted at run time, so initMalody waits for
        // onRequestPermissionsResult; on older versions it is granted at install and setup runs at
        // once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_WRITE);
            } else {
                initMalody();
            }
        } else {
            initMalody();
        }
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        // The base class calls this to get its GL view. The config asks for 8 bits each of red,
        // green, blue and alpha, a 16-bit depth buffer and an 8-bit stencil buffer.
        mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
        // malodycpp should create stencil buffer
        mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 8);

        // The view must be focusable to receive key events.
        mGLSurfaceView.setFocusable(true);

        return mGLSurfaceView;
    }

    /**
     * 初始化内置游戏
     */
    private void initMalody() {
        // If the package lookup throws, both version fields keep their defaults.
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            LIB_VERSION = String.valueOf(packageInfo.versionCode);
            APP_VERSION = packageInfo.versionName;
        } catch (Exception e) {}
        // setupStorage and copyResource may call finish() when space runs out, so the isFinishing
        // checks stop the remaining setup.
        setupStorage();
        if (isFinishing())
            return;
        copyResource();
        if (isFinishing())
            return;
        // From API 17 the output sample rate and frames per buffer can be read, for example
        // "48000" and "192", which become 48000 and 192 for the engine. A property that fails to
        // parse skips the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
            String sampleRate = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            String framesPerBuffer = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            try {
                NativeBridge.nativeSetAudioFormat(Integer.parseInt(sampleRate), Integer.parseInt(framesPerBuffer));
            } catch (Exception e){}
            Log.i("APP", sampleRate + ":" + framesPerBuffer);
        }
        NativeBridge.nativeSetDevice(Build.MODEL);
        // The engine's writable path is set to baseDir before init so that its files land there.
        Cocos2dxHelper.setCocos2dxWritablePath(baseDir);
        init();
        // A launch intent may carry a link; on a cold start it reaches the engine after 3000 ms,
        // while onNewIntent uses 500 ms.
        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            processURI(uri, 3000);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri uri = intent.getData();
        processURI(uri, 500);
    }

    /**
     * The permission state is read again instead of from grantResults; a refusal ends the
     * activity, since setup needs writable storage.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQ_WRITE) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                initMalody();
            } else {
                finish();
            }
        }
    }

    /**
     * 处理Intent的URI(schema处理)
     * @param delay 发送消息的延迟时间
     */
    private void processURI(Uri uri, int delay) {
        // A link whose scheme starts with "malody" is handed over whole and takes precedence over
        // the path; if neither applies the message still goes out with an empty bundle and the
        // handler ignores it.
        if (uri == null)
            return;
        String url = uri.toString();
        // A non-malody URI such as a file URI for /sdcard/a.mcz passes only its path,
        // /sdcard/a.mcz.
        String filePath = uri.getPath();
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(url) && url.startsWith("malody")) {
            bundle.putString("url", url);
            Log.i("App", "new intent:" + url);
        } else if (!TextUtils.isEmpty(filePath)) {
            bundle.putString("url", filePath);
            Log.i("App", "new intent:" + filePath);
        }
        Message msg = new Message();
        msg.what = MSG_SCHEMA;
        msg.setData(bundle);
        handler.sendMessageDelayed(msg, delay);
    }

    @Override
    public void onClick(View v) {
        // Only the close label inside the web panel registers this listener.
        switch (v.getId()) {
            case R.id.textView:
                closeWebview();
                break;
        }
    }

    private void setupStorage() {
        BuglyLog.i("App", "storage init");

        SharedPreferences preferences = getSharedPreferences("malody", Context.MODE_PRIVATE);
        // A saved path is used as it is, without checking again that it exists or has free space.
        baseDir = preferences.getString(CFG_BASE_PATH, "");
        if (!TextUtils.isEmpty(baseDir)) {
            Log.i("App", "Use basedir = " + baseDir);
            return;
        }

        String externalState = Environment.getExternalStorageState();
        Log.i("App", "Externalstate is " + externalState);

        // Without mounted external storage the app's private data folder is used. Otherwise the
        // choice is "<external>/data/malody", or "<external>/malody" when "<external>/data" is a
        // plain file and no folder can be made under it.
        if (!Environment.MEDIA_MOUNTED.equals(externalState)) {
            Log.i("App", "Case 3");
            baseDir = "/data/data/me.torveza.malody";
        } else {
            baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/data";
            if (new File(baseDir).isFile()) {
                Log.i("App", "Case 1");
                baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/malody";
                new File(baseDir).mkdirs();
            } else {
                Log.i("App", "Case 2");
                baseDir += "/malody";
                new File(baseDir).mkdirs();
            }
        }

        // Free space is block size times available blocks. For example 4096 × 10000 = 40,960,000
        // bytes is below 50 << 20 = 52,428,800, so the app shows a message and quits. The path is
        // not saved, so the next launch decides again. A StatFs failure is ignored.
        try {
            File file = new File(baseDir);
            StatFs stat = new StatFs(file.getAbsolutePath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            long availableSize = blockSize * availableBlocks;
            Log.i("App", "disk " + availableSize);
            if (availableSize < (50 << 20)) {
                Toast.makeText(this, "Insufficient Disk Space, Less than 50Mb", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        } catch (Exception ignored) {
        }

        // The path is stored only after the space check passes.
        preferences.edit().putString(CFG_BASE_PATH, baseDir).apply();
        Log.i("App", "Use basedir = " + baseDir);

        // A .nomedia file in beatmap, skin, cache and the root keeps the media scanner from
        // indexing game files; errors are only printed.
        try {
            String mediaPath = baseDir + "/beatmap/.nomedia";
            File nomedia = new File(mediaPath);
            nomedia.getParentFile().mkdir();
            nomedia.createNewFile();

            mediaPath = baseDir + "/skin/.nomedia";
            nomedia = new File(mediaPath);
            nomedia.getParentFile().mkdirs();
            nomedia.createNewFile();

            mediaPath = baseDir + "/cache/.nomedia";
            nomedia = new File(mediaPath);
            nomedia.getParentFile().mkdirs();
            nomedia.createNewFile();

            mediaPath = baseDir + "/.nomedia";
            nomedia = new File(mediaPath);
            nomedia.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * libskin.so is copied again when .version or libskin.so is missing, or when .version holds
     * text other than LIB_VERSION. For example, versionCode 12 with a .version of "11" triggers a
     * copy.
     */
    private void copyResource() {
        BuglyLog.i("App", "res init");
        try {
            BuglyLog.i("App", "res ver:" + LIB_VERSION);
            File file = new File(baseDir, ".version");
            File sofile = new File(baseDir, "libskin.so");
            if (!file.exists() || !sofile.exists() || !IOUtil.getStringFromFile(file).equals(LIB_VERSION) ) {
                boolean result = IOUtil.copyAssets(this, "libskin.so", baseDir);
                // A failed copy ends the activity, and the return skips the shortcut and
                // default-resource steps.
                if (!result) {
                    Toast.makeText(this, "Insufficient Disk Space", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                // The version is written only after a good copy, so a failed copy is retried on
                // the next launch.
                FileOutputStream writer = new FileOutputStream(new File(baseDir, ".version"));
                try {
                    writer.write(LIB_VERSION.getBytes());
                    writer.flush();
                } finally {
                    writer.close();
                }
                BuglyLog.i("App", "resource updated!");
            } else {
                // Throwing "skip" drops into the empty catch, so an up-to-date install goes
                // straight on to the shortcut step; any I/O error is ignored the same way.
                throw new Exception("skip");
            }
        } catch (Exception e) {

        }

        // shortcut icon, added only once
        SharedPreferences preferences = getSharedPreferences("malody", Context.MODE_PRIVATE);
        boolean done = preferences.getBoolean(CFG_HAS_ICON, false);
        if (!done) {
            // The flag is saved before the shortcut is added, so the shortcut is not attempted
            // again even if adding it fails.
            preferences.edit().putBoolean(CFG_HAS_ICON, true).apply();
            ShortCut.addShortCut(this);
        }

        // default resources
        ResManager mgr = new ResManager(this);
        // The base directory must be set on the manager before it checks the default resources.
        mgr.setBaseDir(baseDir);
        mgr.checkDefaultRes();
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUI();
        // The focus request pairs with abandonAudioFocus in onPause; errors from the audio service
        // are ignored.
        try {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        } catch (Exception ignored) {
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            audioManager.abandonAudioFocus(this);
        } catch (Exception ignored) {
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!mFirstInit) {
            mFirstInit = true;
        }
        // Regaining focus, for example after a dialog closes, hides the bars again.
        if (hasFocus) {
            hideSystemUI();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // While the web panel is shown, Back first steps back through its history and closes the
        // panel when there is none. The key is consumed so the engine never sees it. Otherwise
        // default handling applies.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (mWebviewShow) {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    } else {
                        closeWebview();
                    }
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Each flag is added to the current visibility only on the API level that defines it; below
     * Honeycomb nothing changes.
     */
    private void hideSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }

            // The layout flags let content sit under the bars and keep its size fixed as they show
            // or hide, so the GL view does not resize.
            final int newUiOptions = uiOptions
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
        }
    }

    /**
     * mChecking blocks a second check while one runs; it is set before the worker starts and
     * cleared by the worker when it finishes.
     */
    private void doCheckUpdate() {
        // A second call while a check runs returns without showing another dialog.
        if (mChecking)
            return;
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Waiting...");
        // The non-cancelable dialog blocks input until the worker dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.show();
        mChecking = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = true;
                String content = HttpUtil.doGetHttpContentString(CGI_CONFIG);
                // The do-while(false) lets each failed step break to the shared cleanup. success
                // stays true on the up-to-date path and after the installer starts.
                do {
                    if (TextUtils.isEmpty(content)) {
                        success = false;
                        break;
                    }
                    // 弹出使用新版本的提示
                    try {
                        JSONObject json = new JSONObject(content);
                        // getInt throws when "code" is missing; the catch below then reports
                        // failure.
                        if (json.getInt("code") != 0) {
                            success = false;
                            break;
                        }
                        JSONObject data = json.getJSONObject("data");
                        if (data == null) {
                            success = false;
                            break;
                        }
                        String version = data.getString("version");
                        PackageManager pm = getPackageManager();
                        PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
                        String localVersion = pi.versionName;

                        // Only an exact versionName match counts as up to date. Any other string,
                        // older or newer, such as "2.1.0" against "2.1.1", leads to a download.
                        if (localVersion.equals(version)) {
                            runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    NativeBridge.nativeShowBottomMsg("up-to-data");
                                }
                            });
                            break;
                        }

                        // Any earlier temp.apk is deleted first so the new download does not mix
                        // with it.
                        String destPath = baseDir + "/temp.apk";
                        File file = new File(destPath);
                        if (file.exists()) {
                            file.delete();
                        }
                        if (!HttpUtil.getHttpContentFile("http://files.game-mirror.example/file/malody.apk", destPath)) {
                            success = false;
                            break;
                        }
                        // The downloaded archive must parse, carry this app's package name and
                        // have the same signer set as the installed app; otherwise it is deleted
                        // and the check fails.
                        PackageInfo archiveInfo = pm.getPackageArchiveInfo(destPath, PackageManager.GET_SIGNATURES);
                        PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
                        if (archiveInfo == null
                                || !getPackageName().equals(archiveInfo.packageName)
                                || !hasSameSigners(archiveInfo.signatures, installedInfo.signatures)) {
                            file.delete();
                            success = false;
                            break;
                        }
                        // The file is handed to the system package installer as an APK.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.fromFile(file),
                                "application/vnd.android.package-archive");
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                        break;
                    }
                } while (false);
                // The flag is cleared on every path so a later check can run.
                mChecking = false;
                progressDialog.dismiss();
                if (!success) {
                    runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            NativeBridge.nativeShowBottomMsg("Failed to check new version");
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Null or empty arrays on either side give false. Signers are compared as sets, so order and
     * repeats do not matter: {A,B} against {B,A} is true, and {A} against {A,B} is false.
     */
    private static boolean hasSameSigners(Signature[] a, Signature[] b) {
        if (a == null || b == null || a.length == 0 || b.length == 0)
            return false;
        return new HashSet<Signature>(Arrays.asList(a)).equals(new HashSet<Signature>(Arrays.asList(b)));
    }

    /**
     * The tag goes back to the engine unchanged with the chosen path, so the engine can tell which
     * request it answers; the filter is on only when files may be chosen.
     */
    private void showSelectDirDialog(final int tag, int fileType, boolean directoryOnly) {
        SelectDialog fileMenu = new SelectDialog(getContext());
        fileMenu.setFilter(!directoryOnly);
        fileMenu.setFileType(fileType);
        fileMenu.setResultListener(new SelectDialog.SelectListener() {
            @Override
            public void onSelectResult(String path) {
                AppActivity.this.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        NativeBridge.nativeSelectDirectory(tag, path);
                    }
                });
            }
        });
        fileMenu.show();
    }

    /**
     * The panel is inflated and configured only on the first call; later calls reuse the same view
     * and settings.
     */
    private void openWebview(String url) {
        if (mWebViewRoot == null) {
            mWebViewRoot = (RelativeLayout) getLayoutInflater().inflate(R.layout.web_view, null);
            mWebView = mWebViewRoot.findViewById(R.id.webView);
            mWebViewRoot.findViewById(R.id.textView).setOnClickListener(this);
            // Removes the interface of this name that some older system WebViews register on their
            // own.
            mWebView.removeJavascriptInterface("searchBoxJavaBridge_");
            WebSettings webSettings = mWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setAllowFileAccess(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setGeolocationEnabled(true);
            webSettings.setSupportZoom(true);
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            // 在小设备上使用Web版
            try {
                // Small and normal screens get a user agent ending in APP_VERSION; large and
                // extra-large screens keep the default.
                int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                if (screenSize < Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    webSettings.setUserAgentString("Webview/Malody/Android/" + APP_VERSION);
                }
            } catch (Exception ignored) {}

            // Every link the page follows loads in this same view rather than in an outside
            // browser.
            mWebView.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });
        }

        // The panel is attached again only when it is new or the closing animation has removed it.
        if (mWebViewRoot.getParent() == null) {
            mFrameLayout.addView(mWebViewRoot);
        }

        // RELATIVE_TO_PARENT 1 is one parent height; for a 1080 px parent the slide starts
        // 1080 px below and ends at 0 over 1000 ms.
        TranslateAnimation ta = new TranslateAnimation(Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_PARENT, 1,
                Animation.RELATIVE_TO_PARENT, 0);
        ta.setDuration(1000);
        ta.setInterpolator(new AccelerateDecelerateInterpolator());
        // Fill before and after hold the panel at the start offset before the slide and at rest
        // when it ends.
        ta.setFillAfter(true);
        ta.setFillBefore(true);

        mWebViewRoot.setVisibility(View.VISIBLE);
        mWebViewRoot.startAnimation(ta);
        mWebView.loadUrl(url);
        mWebviewShow = true;
    }

    /**
     * The flag is cleared at once, so Back reaches the engine again while the panel slides down;
     * the view is removed from the frame only when the animation ends.
     */
    private void closeWebview() {
        if (!mWebviewShow) {
            return;
        }

        TranslateAnimation ta = new TranslateAnimation(Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 0, Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 1);
        ta.setDuration(1000);
        ta.setFillAfter(true);
        ta.setFillBefore(true);
        ta.setInterpolator(new AccelerateDecelerateInterpolator());
        ta.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mFrameLayout.removeView(mWebViewRoot);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mWebViewRoot.startAnimation(ta);
        mWebviewShow = false;
    }

    private void openOtherApp(String file) {
        // A missing file is ignored silently; an existing one is offered to any app that takes a
        // generic binary type, with a message when none does.
        File toOpen = new File(file);
        if (!toOpen.exists()) {
            return;
        }
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(toOpen), "application/octet-stream");
        try {
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, "No app can handle the file", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * SCREEN_ORIENTATION_LOCKED holds the current orientation; UnlockRotation returns control to
     * the system with UNSPECIFIED.
     */
    public static void LockRotation() {
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
            }
        });
    }

    public static void UnlockRotation() {
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        });
    }

    public static void CheckUpdate() {
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.doCheckUpdate();
            }
        });
    }

    /**
     * No activity check is needed because only the crash reporter is touched; id 1234 is recorded
     * as "1234".
     */
    public static void SetUserId(int id) {
        CrashReport.setUserId(id + "");
    }

    public static void hideUI() {
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.hideSystemUI();
            }
        });
    }

    // java call back
    public static void SelectDirectory(final int tag) {
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showSelectDirDialog(tag, 0, true);
            }
        });
    }

    /**
     * Same picker with the engine's file type and files allowed.
     */
    public static void SelectFile(final int tag, final int fileType) {
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.showSelectDirDialog(tag, fileType, false);
            }
        });
    }

    /**
     * Runs on the caller's thread without posting to the UI thread, and returns 0 when there is no
     * activity.
     */
    public static double getScreenSize() {
        if (activity == null)
            return 0d;
        return Device.getScreenSize(activity);
    }

    public static void openUrl(final String url) {
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.openWebview(url);
            }
        });
    }

    public static void openOther(final String file) {
        if (activity == null)
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.openOtherApp(file);
            }
        });
    }

    /**
     * Focus changes are ignored; game audio is neither paused nor lowered here.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {

    }
}
