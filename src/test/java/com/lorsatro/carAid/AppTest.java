package com.lorsatro.carAid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatro.carAid.connection.ConnectionManager;
import com.lorsatro.carAid.connection.NetWorkClient;
import com.lorsatro.carAid.mid.RunTimeManager;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.CarAidServer;

/**
 * Base of the app's tests: the stand-in server runs in this JVM, and each test starts the app
 * from TabhostActivity as the launcher does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {HostShadows.RealTabHost.class, HostShadows.RealTabSpec.class,
        HostShadows.RealTabActivity.class, HostShadows.RealActivityGroup.class,
        HostShadows.TabActivityManager.class})
public abstract class AppTest {
    private static int users;
    protected TabhostActivity host;
    protected String userName;
    protected String password = "pw123";

    @BeforeClass
    public static void startServer() throws Exception {
        CarAidServer.start();
    }

    @Before
    public void resetStatics() {
        // App statics outlive a test in this JVM; a new start begins logged out.
        RunTimeManager.setLogin(false);
    }

    @After
    public void stopConnectionWorker() throws Exception {
        // A worker still running would post its dialog and reply messages into the next test.
        ConnectionManager manager = ConnectionManager.getInstance();
        if (manager != null) {
            manager.stopHttpClient();
            Field worker = ConnectionManager.class.getDeclaredField("requestThread");
            worker.setAccessible(true);
            ((Thread) worker.get(manager)).join(5000);
        }
    }

    /** Starts the app as the launcher does. */
    protected TabhostActivity startApp() {
        host = Robolectric.buildActivity(TabhostActivity.class).setup().get();
        idle();
        return host;
    }

    /** A new user on the server, saved as the app saves a login, then the app started. */
    protected TabhostActivity startLoggedIn() throws Exception {
        userName = newUser();
        RuntimeEnvironment.getApplication().getSharedPreferences("sp_car_aid", Context.MODE_PRIVATE).edit()
                .putString("sp_key_user_name", userName).putString("sp_key_user_password", password).commit();
        startApp();
        waitFor(RunTimeManager::isLogin);
        return host;
    }

    /** Registers a new user name with the server's register endpoint. */
    protected String newUser() throws Exception {
        String name = "user" + System.nanoTime() % 1000000 + "_" + (++users);
        assertTrue(call(R.string.register_url, false, "username", name, "userpsd", password).contains("<code>1</code>"));
        return name;
    }

    /** What another session of the same user would send to the server: a GET or a form POST. */
    protected static String call(int url, boolean get, String... namesAndValues) throws Exception {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            query.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
        }
        String address = RuntimeEnvironment.getApplication().getString(url);
        HttpURLConnection connection = (HttpURLConnection) new URL(get ? address + "?" + query : address).openConnection();
        if (!get) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(query.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Runs what the main looper holds. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Gives a request that was wrongly sent the time to come back, then runs its reply. */
    protected static void settle() throws InterruptedException {
        Thread.sleep(500);
        idle();
    }

    /** Idles the main looper until condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for a toast with exactly this text. */
    protected static void waitForToast(String text) {
        waitFor(() -> ShadowToast.showedToast(text));
    }

    /**
     * The showing dialog with this title. Loading dialogs of requests still running may have
     * come after it, so it is looked for by its title.
     */
    protected static AlertDialog dialogTitled(String title) {
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof AlertDialog && dialog.isShowing()
                        && title.equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
                    found[0] = (AlertDialog) dialog;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The activity of the tab that shows now. */
    protected Activity currentTab() {
        return host.getLocalActivityManager().getCurrentActivity();
    }

    /** The next activity the app started, built and shown. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T openNext(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        assertTrue("started " + intent.getComponent(), intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits until the list has at least count rows. */
    protected static void waitForRows(AdapterView<?> list, int count) {
        waitFor(() -> {
            ListAdapter adapter = (ListAdapter) list.getAdapter();
            return adapter != null && adapter.getCount() >= count;
        });
    }

    /** Clicks row position of list as a tap does. */
    protected static void clickRow(AdapterView<?> list, int position) {
        View row = ((ListAdapter) list.getAdapter()).getView(position, null, list);
        list.performItemClick(row, position, position);
        idle();
    }

    /**
     * Hands an empty list reply to the page that shows list, as the connection worker does, then
     * lays list out before the page's handler has run: it must still find the rows it was told of.
     */
    protected static void emptyReplyBeforeTheNextFrame(ListView list, int requestCode) {
        Object page = list;
        while (!(page instanceof NetWorkClient)) {
            page = ((View) page).getParent() instanceof View ? ((View) page).getParent() : list.getContext();
        }
        ((NetWorkClient) page).receive("<response></response>", requestCode);
        // laid out anew, as when the window changes size
        list.layout(0, 0, list.getWidth() + 1, list.getHeight() + 1);
        idle();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }
}
