/*
 * Robolectric tests that drive the app's entry screens against the server that AppTest starts in
 * this JVM. Each test launches TabhostActivity either with no saved login, in which case the app
 * starts the login screen, or through startLoggedIn, which first stores a newly registered user in
 * the sp_car_aid preferences. The helpers type into and click views, openNext builds whatever
 * activity the app started last, and waitFor or waitForToast idle the main looper until the
 * connection worker's reply has been handled. Assertions check toasts, RunTimeManager's login flag
 * and the saved preferences.
 */
package com.lorsatro.carAid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lorsatro.carAid.mid.RunTimeManager;
import com.lorsatro.carAid.view.ButtonBar;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Start, login, register, the main grid, the tab bar and the account tab. */
public class CoreTest extends AppTest {
    @Test
    public void withoutSavedLoginTheLoginScreenOpens() {
        startApp();
        // The main page tab is built even while logged out; the login screen is started on top of
        // it.
        assertTrue(currentTab() instanceof MainPageActivity);
        LoginActivity login = openNext(LoginActivity.class);
        // Back leaves the app, as 退出 does, rather than starting it again
        login.onBackPressed();
        assertTrue(login.isFinishing());
        assertTrue(host.isFinishing());
        // Nothing further was queued, so back did not reopen login or the host.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void savedLoginLogsInByItself() throws Exception {
        startLoggedIn();
        // startLoggedIn already waited for the login flag; this also checks that the reply was
        // shown to the user.
        waitForToast("登录成功");
        assertEquals(userName, RunTimeManager.getUserName());
    }

    @Test
    public void rejectedSavedLoginOpensLogin() throws Exception {
        // newUser registers with this field, so the server knows the password "other" while the
        // preferences hold "wrong", and the automatic login is rejected.
        password = "other";
        String name = newUser();
        prefs().edit().putString("sp_key_user_name", name).putString("sp_key_user_password", "wrong").commit();
        startApp();
        // The login screen only starts after the rejection comes back. Peeking leaves the intent
        // queued, so openNext can still take it.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        openNext(LoginActivity.class);
        assertFalse(RunTimeManager.isLogin());
    }

    @Test
    public void loginWithNameAndPassword() throws Exception {
        String name = newUser();
        startApp();
        LoginActivity login = openNext(LoginActivity.class);
        type(login, R.id.login_account, name);
        type(login, R.id.login_password, password);
        click(login, R.id.login_ok);
        // The screen finishes only after a successful reply, so this waits for the whole round
        // trip.
        waitFor(login::isFinishing);
        assertTrue(RunTimeManager.isLogin());
        // A manual login is written to the same preference key that startLoggedIn fills.
        assertEquals(name, prefs().getString("sp_key_user_name", null));
    }

    @Test
    public void loginChecksItsFieldsAndThePassword() throws Exception {
        String name = newUser();
        startApp();
        LoginActivity login = openNext(LoginActivity.class);
        click(login, R.id.login_ok);
        // Empty fields are rejected before any request, so the toast is already the latest one
        // after click's idle and assertEquals is enough.
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
        type(login, R.id.login_account, name);
        click(login, R.id.login_ok);
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        type(login, R.id.login_password, "not" + password);
        click(login, R.id.login_ok);
        // Only here does a request reach the server, so the toast has to be awaited.
        waitForToast("用户名或密码错误");
        assertFalse(login.isFinishing());
        assertFalse(RunTimeManager.isLogin());
        click(login, R.id.register_ok);
        openNext(RegisterActivity.class);
    }

    @Test
    public void registerANewUser() {
        startApp();
        RegisterActivity register = openRegister();
        // nanoTime keeps the name unused among tests sharing the server, which would otherwise
        // answer 用户名已存在.
        String name = "new" + System.nanoTime();
        type(register, R.id.login_account, name);
        type(register, R.id.login_password, "secret");
        type(register, R.id.login_password_confirm, "secret");
        click(register, R.id.register_ok);
        waitForToast("注册成功");
        assertTrue(RunTimeManager.isLogin());
        assertEquals("secret", prefs().getString("sp_key_user_password", null));
        // A successful registration starts the tab host again.
        openNext(TabhostActivity.class);
    }

    @Test
    public void registerChecksItsFieldsAndTakenNames() throws Exception {
        String taken = newUser();
        startApp();
        RegisterActivity register = openRegister();
        click(register, R.id.register_ok);
        assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
        type(register, R.id.login_account, taken);
        // The local checks run in field order, so each field filled in moves the toast on to the
        // next check; with "a" and "A" the comparison is case-sensitive.
        click(register, R.id.register_ok);
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        type(register, R.id.login_password, "a");
        click(register, R.id.register_ok);
        assertEquals("请输入确认密码", ShadowToast.getTextOfLatestToast());
        type(register, R.id.login_password_confirm, "A");
        click(register, R.id.register_ok);
        assertEquals("密码输入不一致", ShadowToast.getTextOfLatestToast());
        type(register, R.id.login_password_confirm, "a");
        click(register, R.id.register_ok);
        // Every local check passes here, so only the server's answer for the taken name can
        // produce this toast.
        waitForToast("用户名已存在");
        assertFalse(RunTimeManager.isLogin());
    }

    @Test
    public void mainGridShowsSixteenItemsAndNeedsALogin() {
        startApp();
        // The login screen from start-up is consumed first, so the next openNext sees only the one
        // started by the grid click.
        openNext(LoginActivity.class);
        GridView grid = (GridView) currentTab().findViewById(R.id.functionas_grid);
        assertEquals(16, grid.getAdapter().getCount());
        clickRow(grid, 0);
        openNext(LoginActivity.class);
    }

    @Test
    public void gridItemsSwitchToTheirTabAndSubTab() throws Exception {
        startLoggedIn();
        GridView grid = (GridView) currentTab().findViewById(R.id.functionas_grid);
        // Expected tab class for each of the 16 grid positions, index for index with subTabs.
        Class<?>[] tabs = {TrafficPoliceActivity.class, TrafficPoliceActivity.class, TrafficPoliceActivity.class,
                TrafficPoliceActivity.class, DriveCarActivity.class, DriveCarActivity.class, DriveCarActivity.class,
                DriveCarActivity.class, ExpertActivity.class, ExpertActivity.class, UseCarActivity.class,
                UseCarActivity.class, ExpertActivity.class, PrivilegeActivity.class, PrivilegeActivity.class,
                PrivilegeActivity.class};
        // The selected ButtonBar index inside that tab; for example item 8 opens ExpertActivity at
        // 1, while item 12 opens it at 0.
        int[] subTabs = {0, 1, 2, 3, 0, 1, 2, 3, 1, 2, 0, 2, 0, 0, 1, 2};
        for (int i = 0; i < tabs.length; i++) {
            // The grid lives in the first tab and each click switches away from it, so return to
            // it before every click.
            host.getTabHost().setCurrentTab(0);
            clickRow(grid, i);
            assertEquals("item " + i, tabs[i], currentTab().getClass());
            assertEquals("item " + i, subTabs[i], subTab());
        }
        // The last item run, 15, opens PrivilegeActivity, so that tab's radio is checked and the
        // main page's is not.
        assertTrue(((RadioButton) host.findViewById(R.id.radio_youhui)).isChecked());
        assertFalse(((RadioButton) host.findViewById(R.id.radio_main_page)).isChecked());
    }

    @Test
    public void tabsNeedALogin() throws Exception {
        startApp();
        openNext(LoginActivity.class);
        // Tapping a tab while logged out starts login and leaves the main page showing.
        host.findViewById(R.id.radio_account).performClick();
        idle();
        LoginActivity login = openNext(LoginActivity.class);
        assertTrue(currentTab() instanceof MainPageActivity);
        // once logged in, the same tab button opens its tab
        type(login, R.id.login_account, newUser());
        type(login, R.id.login_password, password);
        click(login, R.id.login_ok);
        waitFor(login::isFinishing);
        host.findViewById(R.id.radio_account).performClick();
        idle();
        assertTrue(currentTab() instanceof AccountActivity);
    }

    @Test
    public void accountTabListsItsRows() throws Exception {
        ListView rows = openAccount();
        // Eight rows; row 5 is the member card, row 6 the password change and row 7 sign-out, as
        // the tests below use them.
        assertEquals(8, rows.getAdapter().getCount());
        assertEquals("我的会员卡", rowText(rows, 5));
        clickRow(rows, 5);
        MemberCardActivity card = openNext(MemberCardActivity.class);
        // The card page was built with its layout, since the image view can be found.
        assertTrue(card.findViewById(R.id.member_card_image) != null);
    }

    @Test
    public void bindingRowsOpenTheTrafficPoliceLists() throws Exception {
        ListView rows = openAccount();
        // Row 1 switches to the traffic police tab at sub-tab 1 and row 0 at sub-tab 0; between
        // the two clicks the account radio brings the list back.
        clickRow(rows, 1);
        assertTrue(currentTab() instanceof TrafficPoliceActivity);
        assertEquals(1, subTab());
        host.findViewById(R.id.radio_account).performClick();
        idle();
        clickRow(rows, 0);
        assertTrue(currentTab() instanceof TrafficPoliceActivity);
        assertEquals(0, subTab());
    }

    @Test
    public void changePassword() throws Exception {
        ListView rows = openAccount();
        clickRow(rows, 6);
        ChangePasswordActivity change = openNext(ChangePasswordActivity.class);
        // The page is filled with the logged-in user's name, the one startLoggedIn registered.
        assertEquals(userName, ((TextView) change.findViewById(R.id.login_account)).getText().toString());
        type(change, R.id.login_old_password, password);
        type(change, R.id.login_password, "newpw");
        type(change, R.id.login_password_confirm, "newpw");
        click(change, R.id.change_password_ok);
        waitForToast("修改成功");
        assertTrue(change.isFinishing());
        // A successful change also rewrites the saved password, so the next automatic login uses
        // it.
        assertEquals("newpw", prefs().getString("sp_key_user_password", null));
    }

    @Test
    public void changePasswordChecksItsFieldsAndTheOldPassword() throws Exception {
        ListView rows = openAccount();
        clickRow(rows, 6);
        ChangePasswordActivity change = openNext(ChangePasswordActivity.class);
        click(change, R.id.change_password_ok);
        assertEquals("请输入旧密码", ShadowToast.getTextOfLatestToast());
        // Any non-empty old password passes the local check; it is only compared on the server, so
        // "wrong" fails only at the last step.
        type(change, R.id.login_old_password, "wrong");
        click(change, R.id.change_password_ok);
        assertEquals("请输入新密码", ShadowToast.getTextOfLatestToast());
        type(change, R.id.login_password, "newpw");
        click(change, R.id.change_password_ok);
        assertEquals("请输入新确认密码", ShadowToast.getTextOfLatestToast());
        // newpx differs from newpw by one letter, which is enough for the mismatch.
        type(change, R.id.login_password_confirm, "newpx");
        click(change, R.id.change_password_ok);
        assertEquals("密码输入不一致", ShadowToast.getTextOfLatestToast());
        type(change, R.id.login_password_confirm, "newpw");
        click(change, R.id.change_password_ok);
        waitForToast("原密码错误");
        assertFalse(change.isFinishing());
        // After a rejected change the saved password is still the one startLoggedIn stored.
        assertEquals(password, prefs().getString("sp_key_user_password", null));
    }

    @Test
    public void signOutClearsTheSavedLogin() throws Exception {
        ListView rows = openAccount();
        assertEquals("退出登录", rowText(rows, 7));
        clickRow(rows, 7);
        // The flag clears only after sign-out has been handled, so poll for it.
        waitFor(() -> !RunTimeManager.isLogin());
        assertNull(prefs().getString("sp_key_user_name", null));
        openNext(LoginActivity.class);
    }

    @Test
    public void backOnATabAsksBeforeExiting() throws Exception {
        startLoggedIn();
        MainPageActivity tab = (MainPageActivity) currentTab();
        tab.onBackPressed();
        // Confirms the exit prompt through its positive button.
        dialogTitled("是否退出程序").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // On a device the tab's finish() finishes its parent, the tab host.
        assertTrue(tab.isFinishing());
    }

    /**
     * Logs in a new user and switches to the account tab, returning its list of rows.
     */
    private ListView openAccount() throws Exception {
        startLoggedIn();
        host.findViewById(R.id.radio_account).performClick();
        idle();
        assertTrue(currentTab() instanceof AccountActivity);
        return (ListView) currentTab().findViewById(R.id.functionality_list);
    }

    /**
     * Reads the sub-tab that is selected in the tab showing now.
     */
    private int subTab() {
        return ((ButtonBar) currentTab().findViewById(R.id.button_bar)).getSelectedIndex();
    }

    /**
     * Expects the login screen started at launch to be the next queued activity.
     */
    private RegisterActivity openRegister() {
        LoginActivity login = openNext(LoginActivity.class);
        click(login, R.id.register_ok);
        return openNext(RegisterActivity.class);
    }

    /**
     * Builds a fresh row view from the adapter instead of reading a laid-out child, so it works
     * for rows that are not on screen.
     */
    private static String rowText(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.function_name))
                .getText().toString();
    }

    /**
     * The same file and keys that the app and startLoggedIn use for the saved login.
     */
    private static android.content.SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sp_car_aid", Context.MODE_PRIVATE);
    }
}
