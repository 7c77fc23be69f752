/*
 * The start: launches AppActivity under Robolectric with the stand-ins, then runs the game's calls
 * from the file named by -Dcalls, one a line: "Package.Class.method arg ..." (int, long, float,
 * double, boolean, String, String[] as a comma list, "" for an empty string; an Activity or Context
 * parameter gets the running AppActivity), or "wait N" to advance the clock N seconds. After each
 * line the main looper runs what is due. It prints each line (>), what it returns (=) unless void, errors (!),
 * every call into native code and the app's log, then pauses and destroys the activity.
 *
 *   mvn -q test -Dtest=GameHost -Dcalls=stubs/host/start.calls
 */
package host;

import android.content.Context;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.TimeUnit;
import java.util.Arrays;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class GameHost {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String file = System.getProperty("calls");
        if (file == null)
            throw new IllegalArgumentException("name the calls file: -Dcalls=stubs/host/start.calls");
        ActivityController<AppActivity> controller = Host.launch();
        ShadowLooper.idleMainLooper();
        for (String line : Files.readAllLines(Paths.get(file))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            System.out.println("> " + line);
            try {
                if (line.startsWith("wait ")) {
                    ShadowLooper.idleMainLooper(Math.round(Double.parseDouble(line.substring(5).trim()) * 1000), TimeUnit.MILLISECONDS);
                } else {
                    call(line, controller.get());
                }
            } catch (Exception e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                System.out.println("! " + cause);
            }
            ShadowLooper.idleMainLooper();
        }
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
    }

    private static void call(String line, AppActivity activity) throws Exception {
        String[] words = line.trim().split("\\s+");
        int dot = words[0].lastIndexOf('.');
        Class<?> type = Class.forName(words[0].substring(0, dot));
        String name = words[0].substring(dot + 1);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || !Modifier.isStatic(method.getModifiers()))
                continue;
            Class<?>[] parameters = method.getParameterTypes();
            long given = Arrays.stream(parameters).filter(p -> !Context.class.isAssignableFrom(p)).count();
            if (given != args.length)
                continue;
            Object[] values = new Object[parameters.length];
            for (int i = 0, a = 0; i < parameters.length; i++)
                values[i] = Context.class.isAssignableFrom(parameters[i]) ? activity : convert(parameters[i], args[a++]);
            Object result = method.invoke(null, values);
            if (method.getReturnType() != void.class)
                System.out.println("= " + (result instanceof Object[] ? Arrays.toString((Object[]) result) : result));
            return;
        }
        throw new NoSuchMethodException(words[0] + " with " + args.length + " arguments");
    }

    private static Object convert(Class<?> type, String word) {
        String text = word.equals("\"\"") ? "" : word;
        if (type == int.class) return Integer.parseInt(text);
        if (type == long.class) return Long.parseLong(text);
        if (type == float.class) return Float.parseFloat(text);
        if (type == double.class) return Double.parseDouble(text);
        if (type == boolean.class) return Boolean.parseBoolean(text);
        if (type == String[].class) return text.isEmpty() ? new String[0] : text.split(",");
        if (type == String.class) return text;
        throw new IllegalArgumentException("unsupported parameter type " + type.getName());
    }
}
