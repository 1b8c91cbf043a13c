/*
 * Exercises the traffic police tab's car and driver sub-tabs under Robolectric. It covers listing
 * bound cars and licences, violation and point searches, info dialogs, and binding and unbinding.
 * Bindings are made by direct server calls in the Setup passed to fromGrid, after login and before
 * the grid opens the tab, so the lists hold them when first shown. Row actions go through
 * longPress by menu index; the tests use 0 to search, 1 for info and 2 to unbind. backToTab
 * replays onStart, after which the tests expect the list to refresh.
 */
package com.lorsatro.carAid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatro.carAid.view.ButtonBar;


import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The traffic police tab: bound cars and drivers, violation and point searches, binding. */
public class TrafficPoliceTest extends AppTest {
    /**
     * The car and driver pairs that searches find; pairs such as 浙D99999 or record 330600000000
     * find nothing.
     */
    static final String SX_PLATE = "浙D12345", SX_FRAME = "123456";
    static final String SX_DRIVER = "330602198001010011", SX_RECORD = "330600123456";

    @Test
    public void tabRadioOpensCarsWithTipWhenNoneBound() throws Exception {
        // This test reaches the tab through its radio button instead of the grid, with nothing
        // bound.
        startLoggedIn();
        host.findViewById(R.id.radio_traffic_police).performClick();
        idle();
        Activity tab = currentTab();
        // The button container becoming visible marks the end of the list load.
        waitFor(() -> tab.findViewById(R.id.button_container).getVisibility() == View.VISIBLE);
        assertTrue(text(tab, R.id.loading_msg).contains("暂无绑定的车牌号"));
        assertEquals(View.GONE, tab.findViewById(R.id.car_list_container).getVisibility());
    }

    @Test
    public void tapBoundCarShowsItsViolationsAndUnknownCarIsNotFound() throws Exception {
        // Both cars are bound with type "02" and city "13" before the tab first loads.
        Activity tab = fromGrid(0, () -> {
            bindCar(SX_PLATE, SX_FRAME, "02", "13");
            bindCar("浙D99999", "000000", "02", "13");
        });
        ListView list = rows(tab, R.id.car_list, 2);
        assertEquals(SX_PLATE, rowText(list, 0, R.id.car_no));
        assertEquals("浙D99999", rowText(list, 1, R.id.car_no));
        clickRow(list, 0);
        // Tapping a row runs the violation search and starts the result screen.
        WeiZhangSearchResultActivity result = waitOpen(WeiZhangSearchResultActivity.class);
        assertEquals(SX_PLATE + "查询结果", text(result, R.id.weizhang_car_no));
        ListView found = result.findViewById(R.id.search_result_list);
        assertEquals(2, found.getAdapter().getCount());
        assertEquals("2011-06-01 08:30", rowText(found, 0, R.id.weizhang_time));
        assertEquals("地点 ：解放路与人民路口", rowText(found, 0, R.id.weizhang_address));
        assertEquals("行为 ：闯红灯", rowText(found, 0, R.id.weizhang_action));
        assertEquals("未处理", rowText(found, 0, R.id.weizhang_status));
        // the long-press menu's first action searches the same way
        longPress(list, 0, 0);
        waitOpen(WeiZhangSearchResultActivity.class);
        // The second car has no violations, so a toast shows and no screen opens.
        clickRow(list, 1);
        waitForToast("没有找到相应的违章信息");
        emptyReplyBeforeTheNextFrame(list, 0);
    }

    @Test
    public void longPressShowsCarInfoSmallOrLarge() throws Exception {
        Activity tab = fromGrid(0, () -> {
            bindCar(SX_PLATE, SX_FRAME, "02", "13");
            bindCar("浙C11111", "011111", "01", "12");
        });
        ListView list = rows(tab, R.id.car_list, 2);
        // For each row: type label, frame and plate. Type "02" shows as a small car and "01" as a
        // large car.
        String[][] expected = {{"小型车", SX_FRAME, SX_PLATE}, {"大型车", "011111", "浙C11111"}};
        for (int i = 0; i < 2; i++) {
            // Action 1 of the row menu opens the info dialog.
            longPress(list, i, 1);
            AlertDialog info = dialogTitled("车辆信息");
            assertEquals(expected[i][0], text(info, R.id.car_type));
            assertEquals(expected[i][1], text(info, R.id.car_frame_no));
            assertEquals(expected[i][2], text(info, R.id.car_plate_no));
            // The close button must dismiss the dialog, which is checked after the looper runs.
            info.findViewById(R.id.close_dialog).performClick();
            idle();
            assertFalse(info.isShowing());
        }
    }

    @Test
    public void unbindCarRemovesRowOrFails() throws Exception {
        // A one-element array lets the lambda hand the id back, since captured locals must be
        // effectively final.
        String[] ids = new String[1];
        Activity tab = fromGrid(0, () -> {
            bindCar(SX_PLATE, SX_FRAME, "02", "13");
            bindCar("浙C11111", "011111", "01", "12");
            String list = call(R.string.get_binding_cars_url, false, "username", userName);
            // Takes the text between the last <id> tag (4 characters long) and </id>. The later
            // steps rely on it being the id of the car still listed after the first unbind.
            ids[0] = list.substring(list.lastIndexOf("<id>") + 4, list.lastIndexOf("</id>"));
        });
        ListView list = rows(tab, R.id.car_list, 2);
        longPress(list, 0, 2);
        waitForToast("操作成功");
        // The unbound row leaves the adapter at once, with no reload.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("浙C11111", rowText(list, 0, R.id.car_no));
        // unbound meanwhile elsewhere: the server no longer has it
        call(R.string.del_binding_cars_url, false, "id", ids[0]);
        longPress(list, 0, 2);
        waitForToast("操作失败");
        // After the failure the row stays until the tab reloads, and the reload finds no cars.
        backToTab(tab);
        waitFor(() -> list.getAdapter().getCount() == 0);
        // the last one gone, the tip shows again in place of the list
        waitForTip(tab, "暂无绑定的车牌号", R.id.car_list_container);
    }

    @Test
    public void aLongPressByTouchOnlyOpensTheMenu() throws Exception {
        Activity tab = fromGrid(0, () -> {
            bindCar(SX_PLATE, SX_FRAME, "02", "13");
            bindDriver(SX_DRIVER, SX_RECORD, "13");
        });
        // Holds on the car list first. Button 1 of the bar then switches to the driver list for
        // the same check.
        pressAndHold(rows(tab, R.id.car_list, 1));
        ((ButtonBar) tab.findViewById(R.id.button_bar)).getButtons().get(1).performClick();
        pressAndHold(rows(tab, R.id.driver_license_list, 1));
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void cityPickerTextIsScaledOnceOnADenseScreen() throws Exception {
        SearchWeiZhangActivity search = searchScreen(fromGrid(0, null), R.id.search_other_car, SearchWeiZhangActivity.class);
        // The picker view's first child is the text showing the city.
        TextView city = (TextView) ((ViewGroup) search.findViewById(R.id.car_aera_spinnew)).getChildAt(0);
        // 16sp at a density of 1.5
        assertEquals(24f, city.getTextSize(), 0.5f);
    }

    @Test
    public void searchOtherCarWithFormChecks() throws Exception {
        SearchWeiZhangActivity search = searchScreen(fromGrid(0, null), R.id.search_other_car, SearchWeiZhangActivity.class);
        // No city picked yet, so the search is refused before anything else.
        click(search, R.id.btn_search);
        waitForToast("请选择车辆归属地");
        // Picker index 1 is a city that keeps the engine-number field hidden.
        pickCity(search, R.id.car_aera_spinnew, 1);
        type(search, R.id.car_num, "浙D1234");
        click(search, R.id.btn_search);
        // Only six characters long, so the plate is refused as not being 7.
        waitForToast("请输入7位的车牌号");
        // Padded with spaces to nine characters, the plate still passes the length check. Bind
        // then stops at the missing frame.
        type(search, R.id.car_num, " 浙D12345 ");
        click(search, R.id.btn_bind);
        waitForToast("请输入车架号");
        type(search, R.id.car_frame_number, "999999");
        // The wrong frame passes the form but the search finds nothing.
        click(search, R.id.btn_search);
        waitForToast("没有找到相应的违章信息");
        assertEquals(View.GONE, search.findViewById(R.id.car_engine_number).getVisibility());
        // a leading space is no part of the plate sent
        type(search, R.id.car_num, " " + SX_PLATE);
        type(search, R.id.car_frame_number, SX_FRAME);
        click(search, R.id.btn_search);
        WeiZhangSearchResultActivity result = waitOpen(WeiZhangSearchResultActivity.class);
        // The result title keeps the leading space exactly as it was typed.
        assertEquals(" " + SX_PLATE + "查询结果", text(result, R.id.weizhang_car_no));
        assertEquals("行为 ：违反禁止标线指示", rowText(result.findViewById(R.id.search_result_list), 1, R.id.weizhang_action));
        // 嘉兴 (last in the picker) also asks for the engine number
        pickCity(search, R.id.car_aera_spinnew, 5);
        assertEquals(View.VISIBLE, search.findViewById(R.id.car_engine_number).getVisibility());
        type(search, R.id.car_num, "浙F67890");
        // A full-length frame number is accepted for this city.
        type(search, R.id.car_frame_number, "LFV2A21K5C3067890");
        click(search, R.id.btn_search);
        // With the engine field visible, an empty engine number is refused.
        waitForToast("请输入发动机号");
        type(search, R.id.car_engine_number, "EA1234");
        click(search, R.id.btn_search);
        result = waitOpen(WeiZhangSearchResultActivity.class);
        assertEquals("行为 ：超速行驶", rowText(result.findViewById(R.id.search_result_list), 0, R.id.weizhang_action));
    }

    @Test
    public void bindCarReturnsToListOnceAndTwiceFails() throws Exception {
        // The tab is captured while it is current, before the search screen is started.
        SearchWeiZhangActivity search = searchScreen(fromGrid(0, null), R.id.search_other_car, SearchWeiZhangActivity.class);
        Activity tab = currentTab();
        pickCity(search, R.id.car_aera_spinnew, 1);
        type(search, R.id.car_num, SX_PLATE);
        type(search, R.id.car_frame_number, SX_FRAME);
        click(search, R.id.btn_bind);
        // A successful bind finishes the search screen.
        waitFor(search::isFinishing);
        backToTab(tab);
        assertEquals(SX_PLATE, rowText(rows(tab, R.id.car_list, 1), 0, R.id.car_no));
        SearchWeiZhangActivity again = searchScreen(tab, R.id.search_other_car, SearchWeiZhangActivity.class);
        pickCity(again, R.id.car_aera_spinnew, 1);
        type(again, R.id.car_num, SX_PLATE);
        type(again, R.id.car_frame_number, SX_FRAME);
        click(again, R.id.btn_bind);
        // Binding the same plate a second time is refused, and the screen stays open.
        waitForToast("绑定车牌号失败，请重新绑定");
        assertFalse(again.isFinishing());
    }

    @Test
    public void hangzhouOpensItsSearchPagesInABrowser() throws Exception {
        SearchWeiZhangActivity search = searchScreen(fromGrid(0, null), R.id.search_other_car, SearchWeiZhangActivity.class);
        // Picking index 0 starts a browser view of the stored URL right away.
        pickCity(search, R.id.car_aera_spinnew, 0);
        Intent browse = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(search.getString(R.string.hangzhou_search_car_weizhang_url), browse.getDataString());
        // The pick is not kept, so searching still asks for a city.
        click(search, R.id.btn_search);
        waitForToast("请选择车辆归属地");

        Activity tab = currentTab();
        ((ButtonBar) tab.findViewById(R.id.button_bar)).getButtons().get(1).performClick();
        SearchDriverScoreActivity koufen = searchScreen(tab, R.id.search_other_driver, SearchDriverScoreActivity.class);
        pickCity(koufen, R.id.driver_aera_spinnew, 0);
        browse = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        // Any context can read the string resource, so the car search screen is used here too.
        assertEquals(search.getString(R.string.hangzhou_search_driver_weizhang_url), browse.getDataString());
    }

    @Test
    public void driversTabShowsTipThenBoundLicences() throws Exception {
        startLoggedIn();
        host.findViewById(R.id.radio_traffic_police).performClick();
        idle();
        Activity tab = currentTab();
        ((ButtonBar) tab.findViewById(R.id.button_bar)).getButtons().get(1).performClick();
        // With no driver bound, the driver list shows its tip.
        waitFor(() -> text(tab, R.id.loading_msg).contains("暂无绑定的驾驶证"));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.button_container).getVisibility());
        // The bind comes after the list has loaded, so only backToTab makes the new licence
        // appear.
        bindDriver(SX_DRIVER, SX_RECORD, "13");
        backToTab(tab);
        assertEquals(SX_DRIVER, rowText(rows(tab, R.id.driver_license_list, 1), 0, R.id.driver_lincense_no));
    }

    @Test
    public void tapBoundDriverShowsPointsAndUnknownDriverIsNotFound() throws Exception {
        // Three drivers; the third uses city "20", whose name the info dialog shows below.
        Activity tab = fromGrid(1, () -> {
            bindDriver(SX_DRIVER, SX_RECORD, "13");
            bindDriver("330602199909090099", "330600000000", "13");
            bindDriver("331002198806060066", "331000000001", "20");
        });
        ListView list = rows(tab, R.id.driver_license_list, 3);
        clickRow(list, 0);
        KoufenSearchResultActivity result = waitOpen(KoufenSearchResultActivity.class);
        assertEquals(SX_DRIVER, text(result, R.id.driver_license_no));
        assertEquals(SX_RECORD, text(result, R.id.record_no));
        assertEquals("张三", text(result, R.id.driver_name));
        assertEquals("2012-03-01", text(result, R.id.driver_end_day));
        assertEquals("6", text(result, R.id.current_score));
        // Action 0 searches the second driver, whose record is unknown to the server.
        longPress(list, 1, 0);
        waitForToast("没有找到相应的扣分信息");
        longPress(list, 2, 1);
        assertEquals("台州", text(dialogTitled("驾驶人信息"), R.id.driver_city));
        emptyReplyBeforeTheNextFrame(list, 0);
    }

    @Test
    public void longPressShowsDriverInfoAndUnbinds() throws Exception {
        Activity tab = fromGrid(1, () -> {
            bindDriver(SX_DRIVER, SX_RECORD, "13");
            bindDriver("330402197903030033", "330400111222", "15");
        });
        ListView list = rows(tab, R.id.driver_license_list, 2);
        longPress(list, 1, 1);
        AlertDialog info = dialogTitled("驾驶人信息");
        assertEquals("嘉兴", text(info, R.id.driver_city));
        assertEquals("330402197903030033", text(info, R.id.driver_no));
        assertEquals("330400111222", text(info, R.id.record_no));
        // light text of the dialog theme on its dark body
        assertTrue(Color.red(((TextView) info.findViewById(R.id.driver_no)).getCurrentTextColor()) > 0x80);
        info.findViewById(R.id.close_dialog).performClick();
        assertFalse(info.isShowing());
        // Unbinding the first driver leaves only the second.
        longPress(list, 0, 2);
        waitForToast("操作成功");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("330402197903030033", rowText(list, 0, R.id.driver_lincense_no));
        // The last unbind empties the list, and the tip returns after the tab reloads.
        longPress(list, 0, 2);
        waitFor(() -> list.getAdapter().getCount() == 0);
        backToTab(tab);
        waitForTip(tab, "暂无绑定的驾驶证", R.id.driver_license_list_container);
    }

    @Test
    public void searchOtherDriverChecksFormAndShowsPoints() throws Exception {
        SearchDriverScoreActivity search = searchScreen(fromGrid(1, null), R.id.search_other_driver, SearchDriverScoreActivity.class);
        click(search, R.id.btn_search);
        waitForToast("请选择驾驶证归属地");
        pickCity(search, R.id.driver_aera_spinnew, 1);
        // A single space is refused like an empty licence number.
        type(search, R.id.edit_driver_license_id, " ");
        click(search, R.id.btn_search);
        waitForToast("请输入驾驶证");
        type(search, R.id.edit_driver_license_id, SX_DRIVER);
        // Bind stops at the missing record number.
        click(search, R.id.btn_bind);
        waitForToast("请输入档案编号");
        type(search, R.id.edit_driver_record_id, "330600999999");
        click(search, R.id.btn_search);
        waitForToast("没有找到相应的扣分信息");
        type(search, R.id.edit_driver_record_id, SX_RECORD);
        click(search, R.id.btn_search);
        KoufenSearchResultActivity result = waitOpen(KoufenSearchResultActivity.class);
        assertEquals(SX_RECORD, text(result, R.id.record_no));
        assertEquals("张三", text(result, R.id.driver_name));
    }

    @Test
    public void bindDriverReturnsToListOnceAndTwiceFails() throws Exception {
        SearchDriverScoreActivity search = searchScreen(fromGrid(1, null), R.id.search_other_driver, SearchDriverScoreActivity.class);
        Activity tab = currentTab();
        fillDriver(search);
        click(search, R.id.btn_bind);
        waitFor(search::isFinishing);
        backToTab(tab);
        assertEquals(SX_DRIVER, rowText(rows(tab, R.id.driver_license_list, 1), 0, R.id.driver_lincense_no));
        SearchDriverScoreActivity again = searchScreen(tab, R.id.search_other_driver, SearchDriverScoreActivity.class);
        fillDriver(again);
        click(again, R.id.btn_bind);
        waitForToast("绑定驾驶证失败，请重新绑定");
        assertFalse(again.isFinishing());
    }

    /**
     * Picks city 1 and types the known pair; submitting is left to the caller.
     */
    private static void fillDriver(Activity search) {
        pickCity(search, R.id.driver_aera_spinnew, 1);
        type(search, R.id.edit_driver_license_id, SX_DRIVER);
        type(search, R.id.edit_driver_record_id, SX_RECORD);
    }

    // ---- helpers ----

    interface Setup {
        /**
         * A Setup may throw checked exceptions, such as those from call inside bindCar.
         */
        void run() throws Exception;
    }

    /** Logs in, runs setup, then opens the tab's sub-tab through the main grid item of that index. */
    Activity fromGrid(int item, Setup setup) throws Exception {
        startLoggedIn();
        // A null setup means nothing is bound before the tab opens.
        if (setup != null) {
            setup.run();
        }
        GridView grid = currentTab().findViewById(R.id.functionas_grid);
        clickRow(grid, item);
        Activity tab = currentTab();
        // Grid items 0 and 1 must both land on TrafficPoliceActivity.
        assertTrue(tab instanceof TrafficPoliceActivity);
        return tab;
    }

    /** The search screen of the sub-tab shown, through its button once the list has loaded. */
    private <T extends Activity> T searchScreen(Activity tab, int button, Class<T> type) {
        // The search buttons sit in button_container, which shows only after the list has loaded.
        waitFor(() -> tab.findViewById(R.id.button_container).getVisibility() == View.VISIBLE);
        click(tab, button);
        return openNext(type);
    }

    /** The tab comes to the front again, as when a screen opened from it closes. */
    static void backToTab(Activity tab) {
        // Calls onStart on the same activity, so its views and the lists the tests hold stay
        // valid.
        new Instrumentation().callActivityOnStart(tab);
        idle();
    }

    /** Waits for the tip to show in place of the list container. */
    static void waitForTip(Activity tab, String tip, int listContainer) {
        waitFor(() -> tab.findViewById(R.id.loading_msg).getVisibility() == View.VISIBLE
                && text(tab, R.id.loading_msg).contains(tip));
        // The tip replaces the list, so the list container must be gone.
        assertEquals(View.GONE, tab.findViewById(listContainer).getVisibility());
    }

    /** Waits for the list to show at least count rows. */
    static ListView rows(Activity tab, int listId, int count) {
        ListView list = tab.findViewById(listId);
        // The list is ready only when its parent is visible and the adapter has enough rows.
        waitFor(() -> ((View) list.getParent()).getVisibility() == View.VISIBLE && list.getAdapter().getCount() >= count);
        return list;
    }

    static String rowText(ListView list, int position, int id) {
        // Builds a detached row view each time, so rows not on screen can be read too.
        return text(list.getAdapter().getView(position, null, list), id);
    }

    /** Long-presses a row and picks an action of its menu. */
    static void longPress(ListView list, int position, int action) {
        View row = list.getAdapter().getView(position, null, list);
        // The long-click listener is called directly, with the position also passed as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
        idle();
        AlertDialog menu = dialogTitled("请选择操作类型");
        shadowOf(menu).clickOnItem(action);
        idle();
    }

    /**
     * Holds a finger on the list's first row past the long-press time, then lifts it: the action
     * menu shows, and no search runs.
     */
    static void pressAndHold(ListView list) throws InterruptedException {
        // Uses the first laid-out child, so the list must already show rows, as rows() ensures.
        View row = list.getChildAt(0);
        // The centre of the row, in the list's own coordinates.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Runs the looper for twice the long-press timeout while the finger is down, so the long
        // press fires before the lift.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2L));
        // The same down time ties the lift to the press above.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        settle();
        AlertDialog menu = dialogTitled("请选择操作类型");
        assertTrue(menu.isShowing());
        // No activity was started, so the lift did not also count as a tap that runs a search.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null);
        // Dismissed so a later dialogTitled lookup does not find this menu.
        menu.dismiss();
    }

    /** Opens a city picker and picks the city at index. */
    static void pickCity(Activity screen, int spinnerId, int index) {
        click(screen, spinnerId);
        // The picker is the dialog shown last, after the click.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    /** Waits until the app starts an activity of type, then opens it. */
    <T extends Activity> T waitOpen(Class<T> type) {
        // Peeking leaves the intent for openNext to take.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return openNext(type);
    }

    private void bindCar(String plate, String frame, String type, String city) throws Exception {
        // The engine number is sent empty; only plate, frame, type and city vary.
        call(R.string.add_binding_cars_url, true, "username", userName, "carplate", plate, "carframe", frame,
                "engineno", "", "cartype", type, "carcity", city);
    }

    private void bindDriver(String no, String record, String city) throws Exception {
        // Driver binding takes licence number, record number and a city code.
        call(R.string.add_binding_driver_url, false, "username", userName, "driveno", no, "fileno", record,
                "drivercity", city);
    }
}
