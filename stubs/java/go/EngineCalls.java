package go;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Part of the stand-in for the native Go library behind minerel.Minerel: stubs/jni/gojni.c
 * records here each call made to Minerel's native methods (name and arguments), so tests can
 * see what the engine was given.
 */
public class EngineCalls {
    public static final List<List<Object>> calls = new ArrayList<>();

    static synchronized void record(String name, Object[] args) {
        List<Object> call = new ArrayList<>();
        call.add(name);
        call.addAll(Arrays.asList(args));
        calls.add(call);
    }

    /** The calls to one method, each as its argument list. */
    public static synchronized List<List<Object>> of(String name) {
        List<List<Object>> result = new ArrayList<>();
        for (List<Object> call : calls) {
            if (call.get(0).equals(name)) {
                result.add(call.subList(1, call.size()));
            }
        }
        return result;
    }
}
