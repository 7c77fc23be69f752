/*
 * The start: launches AppActivity under Robolectric with the stand-ins, on a phone-sized screen
 * (1080 x 1920 px), then runs the lines of the file named by -Dcalls, one a line:
 *   "Package.Class.method arg ..."  a call of the game's (int, long, float, double, boolean, String,
 *                                   String[] as a comma list, "" for an empty string, "a b" for one
 *                                   with spaces; an Activity or Context parameter gets the running AppActivity)
 *   "wait N"                        advances the clock N seconds
 *   "tap X Y"                       a person taps that screen pixel: the frontmost visible clickable view there is clicked
 *   "button positive|negative"      the person presses that button of the front alert dialog
 *   "restart"                       the person closes the app and opens it again
 *   "network off|on"                the device loses or regains its network
 *   "page METHOD arg ..."           the front page (the web pages are not had here) calls AndroidView.METHOD
 *   "page finished|link URL|ssl-error"  the front page finishes loading, follows a link, or meets an SSL error
 * After each line the main looper runs what is due. It prints each line (>), what it returns (=)
 * unless void, errors (!), every call into native code and the app's log, and what the screen
 * shows: toasts, dialogs opened and closed, the URLs loaded into pages, the activities started.
 * At the end it pauses and destroys the activity.
 *
 *   mvn -q test -Dtest=GameHost -Dcalls=stubs/host/start.calls
 */
package host;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.Arrays;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = GameHost.Page.class)
public class GameHost {
    private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private final Application application = RuntimeEnvironment.getApplication();
    private ActivityController<AppActivity> controller;
    private NetworkInfo network;
    private final List<Dialog> openDialogs = new ArrayList<>();
    private int dialogsSeen = 0;
    private int toastsSeen = 0;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String file = System.getProperty("calls");
        if (file == null)
            throw new IllegalArgumentException("name the calls file: -Dcalls=stubs/host/start.calls");
        controller = Host.launch();
        ShadowLooper.idleMainLooper();
        network = connectivity().getActiveNetworkInfo();
        for (String line : Files.readAllLines(Paths.get(file))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            System.out.println("> " + line);
            try {
                List<String> words = words(line);
                if (words.get(0).equals("wait")) {
                    ShadowLooper.idleMainLooper(Math.round(Double.parseDouble(words.get(1)) * 1000), TimeUnit.MILLISECONDS);
                } else if (!person(words)) {
                    call(words, controller.get());
                }
            } catch (Exception e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                System.out.println("! " + cause);
            }
            ShadowLooper.idleMainLooper();
            printScreen();
        }
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
    }

    /** The words of a line; "..." is one word, "" an empty one. */
    private static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        Matcher word = WORD.matcher(line);
        while (word.find())
            words.add(word.group(1) != null ? word.group(1) : word.group(2));
        return words;
    }

    /** Plays a person or a page; false for a line that is a call of the game's. */
    private boolean person(List<String> words) throws Exception {
        switch (words.get(0)) {
            case "tap": {
                View view = viewAt(Integer.parseInt(words.get(1)), Integer.parseInt(words.get(2)));
                System.out.println("tapped " + (view == null ? "nothing" : view.getClass().getSimpleName()));
                if (view != null)
                    view.performClick();
                return true;
            }
            case "button":
                ((AlertDialog) front(dialog -> dialog instanceof AlertDialog)).getButton(words.get(1).equals("positive") ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
                return true;
            case "restart":
                controller.pause().stop().destroy();
                controller = Robolectric.buildActivity(AppActivity.class).setup();
                return true;
            case "network":
                shadowOf(connectivity()).setActiveNetworkInfo(words.get(1).equals("off") ? null : network);
                return true;
            case "page":
                page(pageIn(front(dialog -> pageIn(dialog) != null)), words.get(1), words.subList(2, words.size()));
                return true;
            default:
                return false;
        }
    }

    private void page(WebView page, String what, List<String> args) throws Exception {
        WebViewClient client = shadowOf(page).getWebViewClient();
        String address = ((Page) shadowOf(page)).address;
        if (what.equals("finished")) {
            client.onPageFinished(page, address);
        } else if (what.equals("link")) {
            client.shouldOverrideUrlLoading(page, args.get(0));
        } else if (what.equals("ssl-error")) {
            client.onReceivedSslError(page, new SslAnswer(), new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, address));
        } else {
            Object bridge = shadowOf(page).getJavascriptInterface("AndroidView");
            for (Method method : bridge.getClass().getMethods()) {
                if (method.getName().equals(what) && method.getParameterCount() == args.size() && method.isAnnotationPresent(JavascriptInterface.class)) {
                    method.invoke(bridge, args.toArray());
                    return;
                }
            }
            throw new NoSuchMethodException("AndroidView." + what + " with " + args.size() + " arguments");
        }
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** The activity's views in drawing order, the back first. */
    private static List<View> views(View view) {
        List<View> views = new ArrayList<>(List.of(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                views.addAll(views(((ViewGroup) view).getChildAt(i)));
        }
        return views;
    }

    private View viewAt(int x, int y) {
        List<View> views = views(controller.get().getWindow().getDecorView());
        int[] at = new int[2];
        for (int i = views.size() - 1; i >= 0; i--) {
            View view = views.get(i);
            view.getLocationOnScreen(at);
            if (view.isShown() && view.isClickable() && x >= at[0] && x < at[0] + view.getWidth() && y >= at[1] && y < at[1] + view.getHeight())
                return view;
        }
        return null;
    }

    private static WebView pageIn(Dialog dialog) {
        for (View view : views(dialog.getWindow().getDecorView())) {
            if (view instanceof WebView)
                return (WebView) view;
        }
        return null;
    }

    /** The latest dialog still showing of that kind. */
    private static Dialog front(Predicate<Dialog> kind) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && kind.test(shown.get(i)))
                return shown.get(i);
        }
        throw new IllegalStateException("no such dialog is showing");
    }

    private static String describe(Dialog dialog) {
        return pageIn(dialog) != null ? "page" : String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
    }

    /** Prints the new toasts, the dialogs opened and closed, and the activities started since the last line. */
    private void printScreen() throws Exception {
        List<Toast> toasts = shadowOf(application).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++)
            System.out.println("toast: " + Probe.getField(shadowOf(toasts.get(toastsSeen)), "text"));
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (; dialogsSeen < shown.size(); dialogsSeen++) {
            openDialogs.add(shown.get(dialogsSeen));
            System.out.println("dialog: " + describe(shown.get(dialogsSeen)));
        }
        for (Dialog dialog : new ArrayList<>(openDialogs)) {
            if (!dialog.isShowing()) {
                openDialogs.remove(dialog);
                System.out.println("dialog closed: " + describe(dialog));
            }
        }
        for (Intent started; (started = shadowOf(application).getNextStartedActivity()) != null; ) {
            Intent shared = started.getParcelableExtra(Intent.EXTRA_INTENT);
            System.out.println("started: " + started.getAction() + " " + (shared != null ? shared.getStringExtra(Intent.EXTRA_TEXT) : started.getDataString()));
        }
    }

    private static void call(List<String> words, AppActivity activity) throws Exception {
        int dot = words.get(0).lastIndexOf('.');
        Class<?> type = Class.forName(words.get(0).substring(0, dot));
        String name = words.get(0).substring(dot + 1);
        List<String> args = words.subList(1, words.size());
        for (Method method : type.getMethods()) {
            if (!method.getName().equals(name) || !Modifier.isStatic(method.getModifiers()))
                continue;
            Class<?>[] parameters = method.getParameterTypes();
            long given = Arrays.stream(parameters).filter(p -> !Context.class.isAssignableFrom(p)).count();
            if (given != args.size())
                continue;
            Object[] values = new Object[parameters.length];
            for (int i = 0, a = 0; i < parameters.length; i++)
                values[i] = Context.class.isAssignableFrom(parameters[i]) ? activity : convert(parameters[i], args.get(a++));
            Object result = method.invoke(null, values);
            if (method.getReturnType() != void.class)
                System.out.println("= " + (result instanceof Object[] ? Arrays.toString((Object[]) result) : result));
            return;
        }
        throw new NoSuchMethodException(words.get(0) + " with " + args.size() + " arguments");
    }

    private static Object convert(Class<?> type, String text) {
        if (type == int.class) return Integer.parseInt(text);
        if (type == long.class) return Long.parseLong(text);
        if (type == float.class) return Float.parseFloat(text);
        if (type == double.class) return Double.parseDouble(text);
        if (type == boolean.class) return Boolean.parseBoolean(text);
        if (type == String[].class) return text.isEmpty() ? new String[0] : text.split(",");
        if (type == String.class) return text;
        throw new IllegalArgumentException("unsupported parameter type " + type.getName());
    }

    /** A page's WebView: prints each URL the app loads into it and keeps its first one. */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        String address;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            super.loadUrl(url);
            if (address == null)
                address = url;
            System.out.println("page <- " + url);
        }
    }

    /** The app's answer to a page's SSL error. */
    private static class SslAnswer extends SslErrorHandler {
        @Override
        public void proceed() {
            System.out.println("ssl: proceed");
        }

        @Override
        public void cancel() {
            System.out.println("ssl: cancel");
        }
    }
}
