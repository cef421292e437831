package go;

/**
 * A stand-in for gomobile's go.Seq runtime (not served here): only what minerel.Minerel uses.
 * Like the real one, loading it loads the native library "gojni", here the stand-in built from
 * stubs/jni/gojni.c.
 */
public class Seq {
    static {
        System.loadLibrary("gojni");
    }

    public interface Proxy {
        int incRefnum();
    }

    public static void touch() {
    }

    public static void incGoRef(int refnum, Proxy obj) {
    }

    public static void trackGoRef(int refnum, Proxy obj) {
    }
}
