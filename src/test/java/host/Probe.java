package host;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.shadows.ShadowLooper;

/** What the tests share: running the main looper, static state, and the calls into native code. */
public class Probe {
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Advances the clock, running what falls due on the main looper. */
    public static void idleFor(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper until the condition holds, for work done on other threads. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getStatic(Class<?> type, String name) throws Exception {
        return (T) field(type, name).get(null);
    }

    public static void setField(Object owner, String name, Object value) throws Exception {
        field(owner.getClass(), name).set(owner, value);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getField(Object owner, String name) throws Exception {
        return (T) field(owner.getClass(), name).get(owner);
    }

    /** The calls into native code so far whose text starts with "native <- " + prefix. */
    public static List<String> nativeCalls(String prefix) {
        return NativeGame.calls().stream().filter(c -> c.startsWith("native <- " + prefix)).collect(Collectors.toList());
    }
}
