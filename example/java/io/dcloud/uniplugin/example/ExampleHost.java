/*
 * Runs a line-based script against uni-app modules inside a Robolectric test, acting as the app
 * host. `main` passes the script path as a system property and runs the single test `run`. `run`
 * builds the host activity, wires up the microphone, the global events and the picked-file
 * provider, then feeds each script line to `step`. `step` either acts as the user or the system,
 * or dispatches a call through `callUts` or `callJavaModule`, both of which use `convert` for
 * their arguments. After each turn, `idle` advances the main looper and real time, then
 * `startStarted` creates the activities and services the modules launched. The `screens`,
 * `services`, `javaModules` and `lastToast` state is shared across lines for the whole script.
 */
package io.dcloud.uniplugin.example;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSBridge;
import io.dcloud.uts.UTSCallback;
import io.dcloud.uts.UTSPromise;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.Deferred;

/**
 * The host's part, as the uni-app runtime plays it, under Robolectric: one host activity is the uni activity,
 * modules are created the way the runtime creates them, and the calls of a script run one a line:
 * <pre>
 *   module method [JSON arguments]   a UTS module (uts.sdk.modules.&lt;module&gt;) through its …ByJs function,
 *                                    or a Java module by class name through its annotated method
 *   #id method [JSON arguments]      a method of an instance the runtime registered (UTSBridge id)
 *   wait MS                          lets MS milliseconds pass (main looper and real time)
 *   grant | deny                     the user's answer to the pending permission request
 *   grant | deny PERMISSION...       the user grants (denies) permissions in the system settings
 *   pick NAME...                     the user picks files (made in the app's files, served as content://)
 *   cancel                           the user leaves the system screen that waits for a result
 *   destroy                          the host activity is destroyed
 *   serve PORT DIR                   a loopback HTTP server on PORT: any method on /NAME streams DIR/NAME line by line
 *                                    (404 if missing) and prints the request
 *   bluetooth on|off                 the phone's Bluetooth is switched on or off
 *   wifi on|off                      the phone's Wi-Fi is switched on or off
 *   device ADDRESS NAME CODE IDMARK ABILITIES PROTOCOL
 *                                    a stand-in recorder device (com.pelbedex.device) comes in range
 *   install PACKAGE                  the user installs another app, with an activity that takes shared files
 *   done                             the user finishes the screen that waits for a result (RESULT_OK)
 *   file NAME                        the user has a file NAME in the app's files dir; "{files}" in a line is that dir
 *   mic on | off                     the microphone hears a tone (the default) or nothing, as when another app holds it
 *   tones PORT                       a loopback HTTP server on PORT: GET /NAME.wav?ms=N is N ms of silence as a WAV
 *                                    (HostMedia.serve); a PUT is printed and answered 200 (or the status of ?status=S)
 *   notifications                    prints the notifications shown (id, title, text, buttons)
 *   press ID INDEX                   the user presses button INDEX of notification ID
 * </pre>
 * A line ending in ";" runs in the same turn as the next one: no time passes between them.
 * Every callback, promise result, returned value, global event, started screen and toast is printed as one JSON line.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostMedia.ShadowSession.class, HostMedia.ShadowTransportControls.class})
public class ExampleHost {
    // Kept so that the `destroy` line can drive the host through pause, stop and destroy, which
    // reaches `HostActivity.onDestroy`.
    private org.robolectric.android.controller.ActivityController<HostActivity> host;
    // The context used for the files directory and system services, and the last fallback in
    // `answerResult` when no started screen waits for a result.
    private HostActivity activity;
    // Caches modules by class name, so every later line naming the same class reuses one instance
    // and its state.
    private final Map<String, Object> javaModules = new HashMap<>();

    public static void main(String[] args) {
        System.setProperty("example.script", args[0]); // read inside Robolectric's sandbox
        // Runs only the `run` test; the exit code is 0 only when it passed, and each failure's
        // trace goes to stderr.
        Result result = JUnitCore.runClasses(ExampleHost.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Prints one JSON line, the value written as the runtime hands it to JS. */
    public static void print(String kind, Object name, Object value) {
        // The name is always written as a JSON string, so a null name appears as "null". With a
        // null value the line is just {"kind":"name"}; for example, print("resolve","get",5) gives
        // {"resolve":"get","value":5}.
        String text = "{" + JSON.toJSONString(kind) + ":" + JSON.toJSONString(String.valueOf(name));
        if (value != null) {
            String json;
            try {
                // A Throwable prints as its toString text rather than its fields. If the UTS
                // stringify throws, the value falls back to its quoted String.valueOf.
                json = value instanceof Throwable ? JSON.toJSONString(value.toString())
                        : io.dcloud.uts.JSON.INSTANCE.stringify(value);
            } catch (Throwable e) {
                json = JSON.toJSONString(String.valueOf(value));
            }
            text += ",\"value\":" + json;
        }
        System.out.println(text + "}");
    }

    /** The uni activity: hands results and permission answers on to the modules, as the runtime does. */
    public static class HostActivity extends Activity {
        /**
         * Filled by `callJavaModule`, in creation order, which is also the order `forward` calls
         * the modules in.
         */
        final List<Object> modules = new ArrayList<>();

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            forward("onActivityResult", requestCode, resultCode, data);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // The UTS runtime sees the permission answer first, then each registered Java module
            // does.
            UTSAndroid.INSTANCE.onRequestPermissionsResult(requestCode, permissions, grantResults);
            forward("onRequestPermissionsResult", requestCode, permissions, grantResults);
        }

        @Override
        protected void onDestroy() {
            // Modules hear about the destruction before the activity's own teardown runs.
            forward("onActivityDestroy");
            super.onDestroy();
        }

        /**
         * Matches by name and parameter count only, not by parameter types, so every public method
         * with that name and arity is called, inherited ones included. A module that throws gets
         * its exception printed, and the loop goes on to the remaining modules.
         */
        void forward(String hook, Object... args) {
            for (Object module : modules) {
                for (Method m : module.getClass().getMethods()) {
                    if (m.getName().equals(hook) && m.getParameterCount() == args.length) {
                        try {
                            m.invoke(module, args);
                        } catch (ReflectiveOperationException e) {
                            print("error", hook, e.getCause() != null ? e.getCause() : e);
                        }
                    }
                }
            }
        }
    }

    /** The files the user can pick, as a document provider serves them. */
    public static class PickedFiles extends android.content.ContentProvider {
        static final String AUTHORITY = "io.dcloud.uniplugin.example.files";

        @Override public boolean onCreate() { return true; }

        File file(Uri uri) {
            return new File(getContext().getFilesDir(), "picked/" + uri.getLastPathSegment());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Ignores the projection and selection and always returns a single row. A missing file
            // reports size 0, because that is what File.length returns.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {uri.getLastPathSegment(), file(uri).length()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            String name = uri.getLastPathSegment();
            // The text after the last dot, lowercased. A name without a dot yields the whole name,
            // since lastIndexOf returns -1 and -1+1 is 0. "photo.JPG" gives "jpg" and so
            // image/jpeg; "README" gives octet-stream.
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            switch (ext) {
                case "pdf": return "application/pdf";
                case "txt": return "text/plain";
                case "png": return "image/png";
                case "jpg": return "image/jpeg";
                case "mp3": return "audio/mpeg";
                default: return "application/octet-stream";
            }
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Opens read-only whatever mode is asked for. A file that was never picked throws
            // FileNotFoundException.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        /**
         * Writes are accepted and ignored: nothing is inserted and no rows are changed.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume before it is registered as
        // the uni activity.
        host = Robolectric.buildActivity(HostActivity.class).setup();
        activity = host.get();
        UTSAndroid.INSTANCE.setUniActivity(activity);
        // Every AudioRecord created from here on reads its samples from `microphone`.
        ShadowAudioRecord.setSourceProvider(ExampleHost::microphone);
        io.dcloud.feature.uniapp.UniSDKInstance.globalEventListener = (name, params) -> print("event", name, params);
        HostMedia.decodeWav();
        // Animation frames come every 16 ms of the clock, as on a device, instead of running ahead of it.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // Registers the provider so that URIs made by `pick` can be queried and opened.
        Robolectric.setupContentProvider(PickedFiles.class, PickedFiles.AUTHORITY);
        // The whole script is read before any line runs. Blank lines and lines starting with //
        // are skipped without being echoed.
        for (String raw : Files.readAllLines(Paths.get(System.getProperty("example.script")), StandardCharsets.UTF_8)) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("//")) {
                continue;
            }
            // The echo marks which command the JSON lines that follow belong to.
            System.out.println("> " + line);
            boolean sameTurn = line.endsWith(";");
            try {
                // The trailing ";" is stripped, so `step` never sees it.
                step(sameTurn ? line.substring(0, line.length() - 1).trim() : line);
            } catch (Throwable e) {
                // Reflective calls wrap what a module throws in InvocationTargetException;
                // unwrapping prints the module's own error. A failed line does not stop the
                // script.
                Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                print("error", line, cause);
            }
            if (!sameTurn) {
                // With 0 ms the idle loop runs once: it runs only tasks that are already due,
                // without advancing the clock or sleeping, then launches whatever was started.
                idle(0);
            }
        }
    }

    // Remembers the last toast printed, so the same toast is not printed again after every later
    // line.
    private Toast lastToast;
    // Written by the "mic" line on the script thread and read inside `readInByteArray` by
    // whichever thread reads the recorder.
    static volatile boolean micOn = true;
    // One frame counter shared by every source and never reset, so the tone's phase continues
    // across reads and across recordings.
    static long micFrame;

    /** The microphone, in real time: a 440 Hz tone whose loudness swells once a second, or zeros while it is off. */
    static ShadowAudioRecord.AudioRecordSource microphone(AudioRecord record) {
        int rate = record.getSampleRate();
        int channels = record.getChannelCount();
        // Bytes per sample: 1 for 8-bit PCM, and 2 for any other encoding.
        int bytes = record.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2;
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Fills whole frames only. With size 7 and 16-bit stereo (4-byte frames), one
                // frame is written and bytes 4–6 are left as they were, yet the full size is still
                // returned.
                for (int i = 0; i + bytes * channels <= size; i += bytes * channels, micFrame++) {
                    double t = (double) micFrame / rate;
                    // The envelope 8000·(0.55+0.45·sin 2πt) swings between 800 and 8000 once a
                    // second: at t=0.25 s it is 8000, and at t=0.75 s it is 800.
                    int s = micOn ? (int) (8000 * (0.55 + 0.45 * Math.sin(2 * Math.PI * t)) * Math.sin(2 * Math.PI * 440 * t)) : 0;
                    for (int c = 0, at = offset + i; c < channels; c++, at += bytes) {
                        if (bytes == 2) {
                            // Writes 16-bit little-endian, low byte first; s=-300 is stored as
                            // 0xD4 then 0xFE.
                            data[at] = (byte) s;
                            data[at + 1] = (byte) (s >> 8);
                        } else {
                            // For 8-bit output while on, the high byte of s is shifted to unsigned
                            // around 128; s=8000 gives 31+128=159.
                            data[at] = (byte) (micOn ? (s >> 8) + 128 : 0);
                        }
                    }
                }
                try {
                    // Sleeps as long as the data would take to play, so reads keep real-time pace;
                    // 3200 bytes at 16000 Hz, mono, 16-bit, is 3200·1000/32000 = 100 ms.
                    Thread.sleep(size * 1000L / ((long) rate * channels * bytes));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        };
    }

    private void step(String line) throws Exception {
        // The placeholder is replaced before splitting, so it works in any word, JSON arguments
        // included.
        line = line.replace("{files}", activity.getFilesDir().getPath());
        // Splits into at most three words, so the third keeps the JSON arguments whole even when
        // they contain spaces.
        String[] words = line.split("\\s+", 3);
        // Everything after the first word, trimmed; "pick a.txt b.txt" gives "a.txt b.txt". Lines
        // that take more than two values read from this.
        String rest = words.length > 1 ? line.substring(words[0].length()).trim() : "";
        switch (words[0]) {
            case "wait":
                idle(Long.parseLong(words[1]));
                return;
            case "grant":
            case "deny":
                // With permission names, only the settings-level grants change and no callback
                // fires; with none, the pending request is answered instead.
                if (words.length > 1) {
                    String[] names = rest.split("\\s+");
                    ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
                    if (words[0].equals("grant")) app.grantPermissions(names); else app.denyPermissions(names);
                    return;
                }
                answerPermissions(words[0].equals("grant"));
                return;
            case "pick":
                pick(rest.split("\\s+"));
                return;
            case "cancel":
                answerResult(Activity.RESULT_CANCELED, null);
                return;
            case "destroy":
                host.pause().stop().destroy();
                return;
            case "serve":
                // The directory is the third word, which holds the rest of the line, so it may
                // contain spaces.
                serve(Integer.parseInt(words[1]), new File(words[2]));
                return;
            case "bluetooth":
                Shadows.shadowOf(((android.bluetooth.BluetoothManager) activity.getSystemService(android.content.Context.BLUETOOTH_SERVICE))
                        .getAdapter()).setEnabled(words[1].equals("on"));
                return;
            case "wifi":
                ((android.net.wifi.WifiManager) activity.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE))
                        .setWifiEnabled(words[1].equals("on"));
                return;
            case "device":
                String[] d = rest.split("\\s+");
                // The abilities go through Long.decode, so hex such as 0x1F is accepted, and
                // values up to 0xFFFFFFFF are cut to an int (0xFFFFFFFF becomes -1).
                new com.pelbedex.device.RecorderDevice(d[0], d[1], d[2], d[3], Long.decode(d[4]).intValue(), Integer.parseInt(d[5])).powerOn();
                return;
            case "install":
                install(words[1]);
                return;
            case "done":
                answerResult(Activity.RESULT_OK, null);
                return;
            case "file":
                try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), words[1]))) {
                    // The content is the text "file NAME"; an existing file of that name is
                    // overwritten.
                    out.write(("file " + words[1]).getBytes(StandardCharsets.UTF_8));
                }
                return;
            case "tones":
                // Each PUT is printed with its path taken out of the map and used as the line's
                // name.
                HostMedia.serve(Integer.parseInt(words[1]), put -> print("put", put.remove("path"), put));
                return;
            case "notifications":
                printNotifications();
                return;
            case "press":
                Notification shown = Shadows.shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(Integer.parseInt(words[1]));
                // Sends the button's PendingIntent, which is what a press on a device does. INDEX
                // counts from 0 in the notification's actions.
                shown.actions[Integer.parseInt(words[2])].actionIntent.send();
                return;
            case "mic":
                micOn = words[1].equals("on");
                return;
            default:
        }
        String method = words.length > 1 ? words[1] : "";
        // Arguments that are not a JSON array become a one-element list: `m get {"a":1}` passes
        // [{"a":1}]. With no arguments the list is empty.
        Object args = words.length > 2 ? JSON.parse(words[2]) : new JSONArray();
        JSONArray list = args instanceof JSONArray ? (JSONArray) args : new JSONArray(List.of(args));
        Object result;
        // "#3" calls UTS instance 3, a dotted name is a Java module class, and anything else is
        // the UTS module's IndexKt class with its static functions.
        if (words[0].startsWith("#")) {
            Object instance = UTSBridge.INSTANCE.getJavaScriptClassInstance(Integer.parseInt(words[0].substring(1)));
            result = callUts(instance.getClass(), instance, method, list);
        } else if (words[0].contains(".")) {
            result = callJavaModule(words[0], method, list);
        } else {
            result = callUts(Class.forName("uts.sdk.modules." + words[0] + ".IndexKt"), null, method, list);
        }
        if (result instanceof UTSPromise) {
            UTSPromise<Object> promise = ((UTSPromise<Object>) result).then(v -> { print("resolve", method, v); return null; });
            kotlin.jvm.functions.Function1<Object, Object> rejected = e -> { print("reject", method, e); return null; };
            // Called by reflection because `catch` is a Java keyword and cannot be written as a
            // method call.
            UTSPromise.class.getMethod("catch", kotlin.jvm.functions.Function1.class).invoke(promise, rejected);
        } else if (result instanceof Deferred) {
            Deferred<?> deferred = (Deferred<?>) result;
            // A rejected Deferred prints the UTS rejection reason when there is one, otherwise the
            // exception itself.
            deferred.invokeOnCompletion(e -> {
                if (e != null) {
                    print("reject", method, e instanceof io.dcloud.uts.UTSPromiseRejectedException
                            ? ((io.dcloud.uts.UTSPromiseRejectedException) e).getReason() : e);
                } else {
                    print("resolve", method, deferred.getCompleted());
                }
                return kotlin.Unit.INSTANCE;
            });
        } else if (result != Void.TYPE && result != kotlin.Unit.INSTANCE && result != null) {
            print("return", method, result);
        }
    }

    private Object callUts(Class<?> owner, Object instance, String name, JSONArray args) throws Exception {
        // A copy, because the array from getMethods is sorted below.
        List<Method> methods = new ArrayList<>(List.of(owner.getMethods()));
        // Methods whose names end in ByJs get the key false, which sorts first, so a ByJs wrapper
        // wins over a plain function of the same name. The sort is stable, so other methods keep
        // their order.
        methods.sort((a, b) -> Boolean.compare(!a.getName().endsWith("ByJs"), !b.getName().endsWith("ByJs")));
        for (Method m : methods) {
            if (!m.getName().equals(name + "ByJs") && !m.getName().equals(name)) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            // Kotlin suspend functions take a trailing Continuation; the host supplies it, and it
            // is not counted against the script's arguments.
            boolean suspend = types.length > 0 && types[types.length - 1] == Continuation.class;
            int count = suspend ? types.length - 1 : types.length;
            // A method may take more parameters than the script gave, but not fewer. A static
            // method is chosen only when there is no instance, and an instance method only when
            // there is one.
            if (count < args.size() || (instance == null) != Modifier.isStatic(m.getModifiers())) {
                continue;
            }
            Object[] values = new Object[types.length];
            for (int i = 0; i < count; i++) {
                // Missing arguments go in as null, so callback parameters still get a printing
                // callback labelled with the function name, primitives become 0 or false, and
                // everything else is null.
                values[i] = convert(i < args.size() ? args.get(i) : null, types[i], name);
            }
            if (suspend) {
                // Prints the eventual result when the suspend function finishes later, and prints
                // a Failure as a rejection.
                values[count] = new Continuation<Object>() {
                    @Override public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
                    @Override public void resumeWith(Object result) {
                        if (result instanceof kotlin.Result.Failure) {
                            print("reject", name, ((kotlin.Result.Failure) result).exception);
                        } else {
                            print("resolve", name, result);
                        }
                    }
                };
            }
            Object result = m.invoke(instance, values);
            // COROUTINE_SUSPENDED means the result arrives through the continuation, so null is
            // returned and `step` prints nothing now. A suspend function that finishes at once
            // returns its value here, and the continuation is not called.
            return result == kotlin.coroutines.intrinsics.IntrinsicsKt.getCOROUTINE_SUSPENDED() ? null : result;
        }
        // Reached when no method matched by name, argument count and static-ness.
        throw new NoSuchMethodException(owner.getName() + "." + name);
    }

    /** Turns a JSON argument into the type the function takes, as the runtime does for UTS options objects. */
    private Object convert(Object value, Class<?> type, String label) throws Exception {
        if (type == UTSCallback.class) {
            // A callback parameter gets a printing callback even when the script gave no value for
            // it. Inside an options object, the label is the option key, so {"success":…} prints
            // under "success".
            return value == null && label == null ? null : printing(label);
        }
        if (value == null) {
            // A missing primitive becomes false, or Integer 0, which reflection widens for long,
            // float and double parameters.
            return type.isPrimitive() ? (type == boolean.class ? Boolean.FALSE : 0) : null;
        }
        if (io.dcloud.uts.UTSJSONObject.class.isAssignableFrom(type) && value instanceof JSONObject) {
            // A plain UTSJSONObject is parsed from the JSON text. A subclass is built with its
            // no-argument constructor and filled through its setters.
            Object target = type == io.dcloud.uts.UTSJSONObject.class
                    ? io.dcloud.uts.JSON.INSTANCE.parse(JSON.toJSONString(value)) : type.getConstructor().newInstance();
            if (type == io.dcloud.uts.UTSJSONObject.class) {
                return target;
            }
            for (Map.Entry<String, Object> e : ((JSONObject) value).entrySet()) {
                // {"count":2} calls setCount with 2 converted to the setter's type; keys without a
                // one-argument setter are ignored.
                String setter = "set" + Character.toUpperCase(e.getKey().charAt(0)) + e.getKey().substring(1);
                for (Method m : type.getMethods()) {
                    if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                        // Recurses with the key as the label, so nested options, numbers and
                        // callbacks are converted by each setter's parameter type.
                        m.invoke(target, convert(e.getValue(), m.getParameterTypes()[0], e.getKey()));
                        break;
                    }
                }
            }
            return target;
        }
        // Arrays, and JSON objects bound for non-Map parameters, are rebuilt as UTS values from
        // their JSON text. A JSON object for a Map parameter is passed as it is.
        if (value instanceof JSONArray || (value instanceof JSONObject && !Map.class.isAssignableFrom(type))) {
            return io.dcloud.uts.JSON.INSTANCE.parse(JSON.toJSONString(value));
        }
        // Numbers are converted to the parameter's numeric type; 1.5 for a float parameter becomes
        // 1.5f. Any other target, such as Object or Number, gets the parsed value unchanged.
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == float.class || type == Float.class) return n.floatValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
        }
        return value;
    }

    private UTSCallback printing(String label) {
        return new UTSCallback() {
            @Override
            public Object invoke(Object... args) {
                // No arguments prints no value, one prints that argument, and several print as an
                // array.
                print("callback", label, args.length == 0 ? null : args.length == 1 ? args[0] : args);
                return null;
            }
        };
    }

    /** A Java module, created by class name once, as the runtime creates it, and called by its annotated method. */
    private Object callJavaModule(String className, String name, JSONArray args) throws Exception {
        Object module = javaModules.get(className);
        if (module == null) {
            // Needs a public no-argument constructor. Fields with either SDK-instance name,
            // anywhere up the class chain, are set to a new object of the field's type built from
            // the activity.
            module = Class.forName(className).getConstructor().newInstance();
            for (Class<?> c = module.getClass(); c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getName().equals("mUniSDKInstance") || f.getName().equals("mWXSDKInstance")) {
                        f.setAccessible(true);
                        f.set(module, f.getType().getConstructor(android.content.Context.class).newInstance(activity));
                    }
                }
            }
            javaModules.put(className, module);
            // Registering the module lets the activity forward results, permission answers and
            // destruction to it.
            activity.modules.add(module);
        }
        for (Method m : module.getClass().getMethods()) {
            // Only methods carrying a UniJSMethod or JSMethod annotation are callable, and they
            // need at least as many parameters as there are script arguments.
            if (!m.getName().equals(name) || m.getParameterCount() < args.size() || !annotated(m)) {
                continue;
            }
            Class<?>[] types = m.getParameterTypes();
            Object[] values = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                Object value = i < args.size() ? args.get(i) : null;
                // Interface parameters named …Callback get a printing proxy, and any script value
                // given at that position is ignored. The label is the method name, plus #i after
                // the first position: a callback at index 1 of upload prints as "upload#1".
                if (types[i].isInterface() && types[i].getSimpleName().endsWith("Callback")) {
                    String label = name + (i == 0 ? "" : "#" + i);
                    values[i] = Proxy.newProxyInstance(types[i].getClassLoader(), new Class<?>[] {types[i]},
                            (proxy, method, margs) -> {
                                if (method.getDeclaringClass() == Object.class) {
                                    // Object methods are answered locally, with identity equals
                                    // and hashCode and the label as toString, so proxies can sit
                                    // in maps or sets without printing.
                                    return method.getName().equals("equals") ? proxy == margs[0]
                                            : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : label;
                                }
                                // Only the first argument is printed; a call with no arguments
                                // prints no value.
                                print("callback", label, margs == null ? null : margs[0]);
                                return null;
                            });
                } else {
                    values[i] = convert(value, types[i], null);
                }
            }
            return m.invoke(module, values);
        }
        throw new NoSuchMethodException(className + "." + name);
    }

    private static boolean annotated(Method m) {
        for (Annotation a : m.getAnnotations()) {
            // Matching by simple name accepts either SDK's annotation without the harness linking
            // to those classes.
            String n = a.annotationType().getSimpleName();
            if (n.equals("UniJSMethod") || n.equals("JSMethod")) {
                return true;
            }
        }
        return false;
    }

    /** Lets time pass on the main looper and for the modules' own threads, and starts what they started. */
    private void idle(long ms) throws Exception {
        // Time passes in 10 ms slices, each advancing the looper clock by min(10, ms) and sleeping
        // 10 ms of real time. "wait 25" therefore runs three slices, 30 ms in all, while "wait 5"
        // advances 5 ms and sleeps 10.
        long step = 10;
        long passed = 0;
        do {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, ms)));
            // Activities and services launched during a slice are created before the next slice,
            // so they get the time that follows.
            startStarted();
            if (ms > 0) {
                Thread.sleep(step);
            }
            passed += step;
        } while (passed < ms);
        // Runs anything still due at the final clock time.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // Only the newest toast is checked, so of several toasts shown in one turn only the last
        // is printed.
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast != lastToast) {
            lastToast = toast;
            print("toast", ShadowToast.getTextOfLatestToast(), null);
        }
    }

    // Activities created by `start`, in launch order; `answerResult` searches them newest first.
    private final List<Activity> screens = new ArrayList<>();
    /** The started services, which keep running and get each later start command, as on a device. */
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    // Grows by one for each start command, so every start gets a new id, as the system gives.
    private int startId;

    /** The notifications shown: id, title, text and the buttons' titles. */
    private void printNotifications() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification shown : manager.getActiveNotifications()) {
            Notification n = shown.getNotification();
            // An ordered JSONObject, so the keys print as title, text, actions.
            JSONObject value = new JSONObject(true);
            // A missing title or text prints as "null".
            value.put("title", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
            value.put("text", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
            JSONArray actions = new JSONArray();
            for (int i = 0; n.actions != null && i < n.actions.length; i++) {
                actions.add(String.valueOf(n.actions[i].title));
            }
            value.put("actions", actions);
            print("notification", shown.getId(), value);
        }
    }

    /** Android starts the app's own activities and services that a module started; other screens are shown. */
    private void startStarted() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = Shadows.shadowOf(app);
        // Drains the launches of the host activity first, then of each started screen in creation
        // order, then those made from the application context.
        List<Activity> starters = new ArrayList<>(screens);
        starters.add(0, activity);
        for (Activity starter : starters) {
            Intent intent;
            while ((intent = Shadows.shadowOf(starter).getNextStartedActivity()) != null) {
                start(intent);
            }
        }
        Intent intent;
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            start(intent);
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            // Services started without an explicit component are dropped, and a component class
            // that cannot be loaded throws.
            Class<?> cls = intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName());
            // Robolectric lists a media browser's binding too; it creates bound services itself (bindRealServices).
            if (cls != null && Service.class.isAssignableFrom(cls)
                    && !android.service.media.MediaBrowserService.SERVICE_INTERFACE.equals(intent.getAction())) {
                ServiceController<?> service = services.get(cls);
                // A service already running is reused, so a later start only calls onStartCommand,
                // not onCreate.
                if (service == null) {
                    service = Robolectric.buildService((Class<? extends Service>) cls, intent).create();
                    services.put(cls, service);
                }
                service.withIntent(intent).startCommand(0, ++startId);
                print("service", cls.getName(), null);
            }
        }
        // A service that the code stops, or that stops itself, is destroyed, as on a device.
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            // Stop requests for classes not running are ignored by `destroy`.
            destroy(intent.getComponent() == null ? null : Class.forName(intent.getComponent().getClassName()));
        }
        // Iterates over a copy because `destroy` removes entries from the map.
        for (Map.Entry<Class<?>, ServiceController<?>> started : new ArrayList<>(services.entrySet())) {
            if (Shadows.shadowOf(started.getValue().get()).isStoppedBySelf()) {
                destroy(started.getKey());
            }
        }
    }

    private void destroy(Class<?> cls) {
        // Removing first makes a repeated stop a no-op, so "destroyed" prints once.
        ServiceController<?> service = services.remove(cls);
        if (service != null) {
            service.destroy();
            print("destroyed", cls.getName(), null);
        }
    }

    private void start(Intent intent) throws Exception {
        String cls = intent.getComponent() == null ? null : intent.getComponent().getClassName();
        Class<?> c = null;
        try {
            c = cls == null ? null : Class.forName(cls);
        } catch (ClassNotFoundException ignored) {
        }
        // Only activity classes in this process are built and set up. Implicit intents, other
        // apps' components (an installed PACKAGE.Main, for one) and unloadable classes are printed
        // as "started" with their action or class name and their data URI.
        if (c != null && Activity.class.isAssignableFrom(c)) {
            screens.add(Robolectric.buildActivity((Class<? extends Activity>) c, intent).setup().get());
        } else {
            print("started", intent.getAction() != null ? intent.getAction() : cls, intent.getDataString());
        }
    }

    /** The result the user gives to the newest screen that waits for one. */
    private void answerResult(int resultCode, Intent data) {
        // Runs from the newest screen down to -1, which stands for the host activity. The first
        // one holding a pending startActivityForResult receives the result, and only that one
        // request is consumed.
        for (int i = screens.size() - 1; i >= -1; i--) {
            Activity a = i >= 0 ? screens.get(i) : activity;
            ShadowActivity shadow = Shadows.shadowOf(a);
            ShadowActivity.IntentForResult pending = shadow.getNextStartedActivityForResult();
            if (pending != null) {
                // Delivered through onActivityResult with the pending request code; on the host
                // this reaches the modules through `forward`.
                shadow.receiveResult(pending.intent, resultCode, data);
                return;
            }
        }
        print("error", "no screen waits for a result", null);
    }

    private void pick(String[] names) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The same directory `PickedFiles.file` reads from. Each file's content is "picked NAME".
        File dir = new File(app.getFilesDir(), "picked");
        dir.mkdirs();
        Intent data = new Intent();
        for (String name : names) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write(("picked " + name).getBytes(StandardCharsets.UTF_8));
            }
            Uri uri = Uri.parse("content://" + PickedFiles.AUTHORITY + "/" + name);
            // The first URI goes in data. From the second on, ClipData holds the first URI and
            // then every later one, so "pick a b" gives data=a and clip=[a, b].
            if (data.getData() == null && data.getClipData() == null) {
                data.setData(uri);
            } else {
                if (data.getClipData() == null) {
                    data.setClipData(ClipData.newRawUri(null, data.getData()));
                }
                data.getClipData().addItem(new ClipData.Item(uri));
            }
        }
        answerResult(Activity.RESULT_OK, data);
    }

    /** A server on this machine: streams the lines of dir's files, one write every 50 ms. */
    private static void serve(int port, File dir) throws java.io.IOException {
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            JSONObject request = new JSONObject(true);
            // A TreeMap sorts the header names, so the printed order does not vary between runs.
            request.put("headers", new java.util.TreeMap<>(exchange.getRequestHeaders()));
            // The request is printed before the file is looked up, so requests that end in 404 are
            // printed too.
            request.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            print("served", exchange.getRequestMethod() + " " + exchange.getRequestURI(), request);
            // The URI path starts with "/", and File(dir, "/a.txt") resolves to dir/a.txt. The
            // query string is not part of the path.
            File file = new File(dir, exchange.getRequestURI().getPath());
            try {
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                // Length 0 selects chunked encoding, so each line reaches the client as soon as it
                // is written.
                exchange.sendResponseHeaders(200, 0);
                // The lookbehind split keeps each newline at the end of its piece: "a\nb" yields
                // "a\n" and "b".
                for (String line : Files.readString(file.toPath()).split("(?<=\n)")) {
                    exchange.getResponseBody().write(line.getBytes(StandardCharsets.UTF_8));
                    exchange.getResponseBody().flush();
                    Thread.sleep(50);
                }
            } catch (java.io.IOException | InterruptedException e) {
                // the client went away
            } finally {
                exchange.close();
            }
        });
        // A cached pool, so a slow streamed response does not hold up other requests.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    /** Another app as the PackageManager knows it once installed: PACKAGE.Main takes shared files of any type. */
    private void install(String pkg) throws Exception {
        ShadowPackageManager pm = Shadows.shadowOf(activity.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        pm.installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addAction(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Any MIME type, both send actions and the default category are declared, so implicit
        // share intents resolve to this activity.
        filter.addDataType("*/*");
        pm.addIntentFilterForActivity(main, filter);
    }

    private void answerPermissions(boolean grant) {
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        if (request == null) {
            print("error", "no permission request", null);
            return;
        }
        if (grant) {
            // The permissions are also granted at application level, so later permission checks
            // see them. A denial leaves earlier grants as they are.
            Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Called directly on the activity, so both the UTS runtime and the registered modules
        // receive the answer.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // The request is over, as Activity.dispatchRequestPermissionsResult records; else Android answers the next
        // request at once with empty results.
        try {
            Field pending = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
            pending.setAccessible(true);
            pending.setBoolean(activity, false);
        } catch (ReflectiveOperationException e) {
            print("error", "permission request state", e);
        }
    }
}
