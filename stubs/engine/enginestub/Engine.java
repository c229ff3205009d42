package enginestub;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the native engine (libmain.so, with FMOD's libfmod and libfmodstudio), which is not in
 * this repository. The Robolectric shadows in this folder give the app's native methods their bodies:
 * each call is recorded here so that runs and tests can read what reached the engine, and answers
 * come from what the engine was told (its environment, files and set answers). Robolectric does not
 * reset this state between tests: tests call reset() themselves.
 */
public final class Engine {
    /** One call that reached the engine: its native method's name and arguments. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = args;
        }

        @Override public String toString() {
            return name + Arrays.deepToString(args);
        }
    }

    private static final List<Call> calls = new ArrayList<>();
    /** What kdSetenvNative set, as getEnvironment reads it. */
    public static final Map<String, String> env = new ConcurrentHashMap<>();
    /** Files the engine serves through fopen/fmmap, by the path or URL it is asked for. */
    public static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Answers of natives that return a value, by native method name; unset ones answer their default. */
    public static final Map<String, Object> answers = new ConcurrentHashMap<>();

    private static final Map<Long, ByteBuffer> openFiles = new ConcurrentHashMap<>();
    private static long nextFile = 1;
    private static final List<FileInputStream> handedOver = new ArrayList<>();
    private static ScheduledExecutorService global = Executors.newScheduledThreadPool(2);

    private Engine() {}

    public static synchronized void record(String name, Object... args) {
        calls.add(new Call(name, args));
    }

    public static synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    /** The calls of the named native, in order. */
    public static synchronized List<Object[]> calls(String name) {
        List<Object[]> result = new ArrayList<>();
        for (Call call : calls)
            if (call.name.equals(name))
                result.add(call.args);
        return result;
    }

    /** The names of all calls, in order. */
    public static synchronized List<String> names() {
        List<String> result = new ArrayList<>();
        for (Call call : calls)
            result.add(call.name);
        return result;
    }

    @SuppressWarnings("unchecked")
    static <T> T answer(String name, T fallback) {
        Object value = answers.get(name);
        return value == null ? fallback : (T) value;
    }

    public static synchronized void reset() {
        calls.clear();
        env.clear();
        files.clear();
        answers.clear();
        openFiles.clear();
        global.shutdownNow();
        global = Executors.newScheduledThreadPool(2);
    }

    static void mainAsync(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    static synchronized void globalAfter(long milliseconds, Runnable runnable) {
        global.schedule(runnable, milliseconds, TimeUnit.MILLISECONDS);
    }

    static synchronized long fopen(String path) {
        byte[] data = files.get(path);
        if (data == null)
            return 0;
        long handle = nextFile++;
        openFiles.put(handle, ByteBuffer.wrap(data).asReadOnlyBuffer());
        return handle;
    }

    /**
     * As the engine opens an asset: a real descriptor of a file holding files[path], its offset and
     * length; -1 if absent. The descriptor is handed over (the app closes it), so its stream is kept
     * from the garbage collector, whose cleaner would close it.
     */
    static synchronized int openAssetFd(String path, long[] descriptors) throws Exception {
        byte[] data = files.get(path);
        if (data == null)
            return Engine.answer("kdOpenAssetFd", -1);
        File file = File.createTempFile("asset", null);
        file.deleteOnExit();
        Files.write(file.toPath(), data);
        FileInputStream in = new FileInputStream(file);
        handedOver.add(in);
        descriptors[0] = 0;
        descriptors[1] = data.length;
        Field fd = FileDescriptor.class.getDeclaredField("fd");
        fd.setAccessible(true);
        return fd.getInt(in.getFD());
    }

    static ByteBuffer fmmap(long handle) {
        return openFiles.get(handle);
    }

    static void fclose(long handle) {
        openFiles.remove(handle);
    }
}
