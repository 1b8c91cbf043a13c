/*
 * Drives the use-car tab's three sub-screens under Robolectric: the fuel calculator and its result
 * page, the fuel history table with its edit screen, and the maintenance list with its add and
 * edit screens. Each test reaches the tab from the main grid or the tab bar and seeds records
 * straight on the server through addOil or addRepair. It then reads rows back through rowText,
 * which flattens a row's TextViews into one space-separated line. Edit and add screens are reached
 * with openNext, and returnTo hands their result back to the tab, after which the list is expected
 * to reload. Dates are written year-month-day without zero padding, the same form today() builds.
 */
package com.lorsatro.carAid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatro.carAid.view.ButtonBar;
import com.lorsatro.carAid.view.ScrollListView;

import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The use car tab: fuel calculator, fuel history and maintenance records. */
public class UseCarTest extends AppTest {

    // ---- fuel calculator

    @Test
    public void calculatorFromTheGridShowsItsThreeResultsAndBackKeepsTheForm() throws Exception {
        // Grid position 10 is expected to land on UseCarActivity, which fromGrid asserts, with the
        // calculator form showing.
        Activity tab = fromGrid(10);
        calculate(tab, "450", "300", "7.5");
        // 450 km on 300 at 7.5 a litre is 40 litres. That gives 40 / 450 × 100 = 8.888…, shown as
        // 8.88; 450 / 40 = 11.25; and 300 / 450 = 0.666…, shown as 0.66. Figures are therefore cut
        // to two decimals, not rounded.
        assertEquals("8.88", text(tab, R.id.oil_use_per_100_miles));
        assertEquals("11.25", text(tab, R.id.drive_mile_per_oil));
        assertEquals("0.66", text(tab, R.id.money_use_per_mile));
        // The result page replaces the form, so the calculate button is no longer in the view
        // tree.
        assertNull(tab.findViewById(R.id.btn_calculate));

        click(tab, R.id.btn_back_to_oil_cal_page);
        // Back removes the result page again, and the form still holds the three entries typed
        // before.
        assertNull(tab.findViewById(R.id.oil_use_per_100_miles));
        assertEquals("450", text(tab, R.id.driver_miles));
        assertEquals("300", text(tab, R.id.oil_total_money));
        assertEquals("7.5", text(tab, R.id.oil_money_per_l));

        // an exact figure is shown as it is, not a hundredth below
        calculate(tab, "10", "21", "7");
        // Here 21 / 10 = 2.1, with nothing past the first decimal.
        assertEquals("2.1", text(tab, R.id.money_use_per_mile));
    }

    @Test
    public void calculatorWantsEveryFieldFilledAndAboveZero() throws Exception {
        Activity tab = fromTabBar();
        // Each row holds km, money, price and the expected toast. An empty field asks for complete
        // input, while 0, 0.0 or a lone dot asks for correct input.
        String[][] cases = {
                {"", "300", "7.5", "请将信息填写完整"},
                {"450", "", "7.5", "请将信息填写完整"},
                {"450", "300", "", "请将信息填写完整"},
                {"0", "300", "7.5", "请将信息填写正确"},
                {"450", "0.0", "7.5", "请将信息填写正确"},
                {"450", "300", "0", "请将信息填写正确"},
                {"450", ".", "7.5", "请将信息填写正确"},
        };
        for (String[] c : cases) {
            // Clearing toasts first makes the assertion read this case's toast, not one left over
            // from the previous row.
            ShadowToast.reset();
            calculate(tab, c[0], c[1], c[2]);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            assertNull("result page shown for " + String.join("/", c), tab.findViewById(R.id.oil_use_per_100_miles));
        }
    }

    @Test
    public void savingACalculationAddsItToTheHistory() throws Exception {
        Activity tab = fromTabBar();
        calculate(tab, "450", "300", "7.5");
        click(tab, R.id.btn_save_oil_cal_result);
        waitForToast("添加油耗记录成功");

        ListView list = openHistory(tab);
        waitForRows(list, 1);
        assertEquals(1, list.getAdapter().getCount());
        // A row reads date, km, money, price, then the three results. The saved record carries
        // today's date, and the entries come back as decimals, such as 450.0.
        assertEquals(today() + " 450.0 300.0 7.5 8.88 11.25 0.66", rowText(list, 0));
    }

    // ---- fuel history

    @Test
    public void historyShowsAllOfTheUsersRecordsOnly() throws Exception {
        Activity tab = fromTabBar();
        String other = newUser();
        // Another user's record must not appear.
        addOil(other, "100", "70", "7");
        // Record i is i × 100 km for i × 70 at 7. That is 10i litres, so every row shows 10.0 per
        // 100 km, 10.0 km per litre and 0.7 per km.
        for (int i = 1; i <= 12; i++) {
            addOil(userName, "" + (i * 100), "" + (i * 70), "7");
        }
        ListView list = openHistory(tab);
        waitForRows(list, 12);
        // Pending work is run after twelve rows first appear, so the count is checked once loading
        // has settled.
        idle();
        assertEquals(12, list.getAdapter().getCount());
        // Rows come in the order they were added: the 100 km record first and the 1200 km record
        // last.
        assertEquals("2024-5-1 100.0 70.0 7.0 10.0 10.0 0.7", rowText(list, 0));
        assertEquals("2024-5-1 1200.0 840.0 7.0 10.0 10.0 0.7", rowText(list, 11));
        // the columns drag sideways; an up-and-down drag after that is left to the list
        ScrollListView table = tab.findViewById(R.id.scrollListView);
        // Down at x 300, moves to 100 and then 90, and up at 90: the header's column should follow
        // the finger by 300 − 90 = 210.
        float[][] drag = {{300, 100}, {100, 100}, {90, 100}, {90, 100}};
        for (int i = 0; i < drag.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            table.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, drag[i][0], drag[i][1], 0));
        }
        assertEquals(210, ((ViewGroup) table.getHeaderLayout()).getChildAt(1).getScrollX());
        // A fresh down, then a move of 40 px straight up with no sideways change, must not be
        // intercepted, so the ListView gets the vertical drag.
        table.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 90, 100, 0));
        assertFalse(table.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 90, 60, 0)));
        emptyReplyBeforeTheNextFrame(list, 0);
    }

    @Test
    public void editingAFuelRecordChangesItAndTheHistoryReloads() throws Exception {
        Activity tab = fromTabBar();
        addOil(userName, "450", "300", "7.5");
        ListView list = openHistory(tab);
        waitForRows(list, 1);
        clickRow(list, 0);
        UpdateOildUseActivity edit = openNext(UpdateOildUseActivity.class);
        // The edit screen is filled from the clicked row, with the seeded date and the figures as
        // the list shows them.
        assertEquals("2024-5-1", text(edit, R.id.date));
        assertEquals("450.0", text(edit, R.id.drive_mile));
        assertEquals("300.0", text(edit, R.id.total_oil_money));
        assertEquals("7.5", text(edit, R.id.oil_price));

        click(edit, R.id.date);
        DatePickerDialog picker = datePicker();
        assertEquals(2024, picker.getDatePicker().getYear());
        // DatePicker months count from 0, so 4 is May, the month of the 2024-5-1 record.
        assertEquals(4, picker.getDatePicker().getMonth());
        assertEquals(1, picker.getDatePicker().getDayOfMonth());
        // Month 5 is June, so the field is expected to show 2024-6-9.
        picker.updateDate(2024, 5, 9);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2024-6-9", text(edit, R.id.date));

        // At 600 km the reloaded row expects 300 / 7.5 = 40 litres. That gives 40 / 600 × 100 =
        // 6.666…, cut to 6.66; 600 / 40 = 15.0; and 300 / 600 = 0.5.
        type(edit, R.id.drive_mile, "600");
        click(edit, R.id.btn_update);
        waitForToast("操作成功");
        assertTrue(edit.isFinishing());
        // The tab is expected to reload only after this RESULT_OK is handed back by returnTo.
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        returnTo(tab, edit);
        // the reloaded row, with the figures the server worked out anew
        waitFor(() -> rowText(list, 0).equals("2024-6-9 600.0 300.0 7.5 6.66 15.0 0.5"));
    }

    @Test
    public void deletingAFuelRecordTakesItOffTheHistory() throws Exception {
        Activity tab = fromTabBar();
        addOil(userName, "450", "300", "7.5");
        addOil(userName, "200", "140", "7");
        ListView list = openHistory(tab);
        waitForRows(list, 2);
        // Row 0 is the 450 km record, so the 200 km record should be the only one left.
        clickRow(list, 0);
        UpdateOildUseActivity edit = openNext(UpdateOildUseActivity.class);
        click(edit, R.id.btn_del);
        waitForToast("操作成功");
        assertTrue(edit.isFinishing());

        returnTo(tab, edit);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertTrue(rowText(list, 0).startsWith("2024-5-1 200.0"));
    }

    @Test
    public void fuelRecordGoneFromTheServerFailsAndTheScreenStays() throws Exception {
        Activity tab = fromTabBar();
        String id = addOil(userName, "450", "300", "7.5");
        ListView list = openHistory(tab);
        waitForRows(list, 1);
        clickRow(list, 0);
        UpdateOildUseActivity edit = openNext(UpdateOildUseActivity.class);
        // The record is deleted on the server behind the open edit screen, so both the update and
        // the delete below hit an id that no longer exists.
        call(R.string.del_oil_using_url, false, "id", id);

        click(edit, R.id.btn_update);
        waitForToast("操作失败");
        ShadowToast.reset();
        click(edit, R.id.btn_del);
        waitForToast("操作失败");
        // A failed write leaves the edit screen open.
        assertFalse(edit.isFinishing());
    }

    // ---- maintenance records

    @Test
    public void maintenanceRecordsFromTheGridShowTheUsersRecords() throws Exception {
        // fromGrid logs in only while host is null, so grid item 11 below reuses this login.
        startLoggedIn();
        addRepair(userName, "2024-4-2", "12000", "380", "小保养", "城西4S店");
        addRepair(userName, "2024-10-15", "20000", "1200", "大保养", "城东修理厂");
        // A record under a different user must stay out of the list.
        addRepair(newUser(), "2024-4-3", "500", "50", "洗车", "路边店");
        ListView list = maintainList(fromGrid(11));
        waitForRows(list, 2);
        idle();
        assertEquals(2, list.getAdapter().getCount());
        // A row shows date, km, money and project, without the business. Numbers appear as they
        // were sent, with no added decimals, unlike fuel rows.
        assertEquals("2024-4-2 12000 380 小保养", rowText(list, 0));
        assertEquals("2024-10-15 20000 1200 大保养", rowText(list, 1));
        emptyReplyBeforeTheNextFrame(list, 0);
    }

    @Test
    public void addingAMaintenanceRecordShowsItInTheList() throws Exception {
        Activity tab = fromTabBar();
        ListView list = maintainList(tab);
        click(tab, R.id.btn_add_new_record);
        AddMaintainRecordActivity add = openNext(AddMaintainRecordActivity.class);
        // A new record's date field starts at today's date.
        assertEquals(today(), text(add, R.id.date));

        click(add, R.id.date);
        DatePickerDialog picker = datePicker();
        // Month 2 is March, hence 2024-3-5.
        picker.updateDate(2024, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2024-3-5", text(add, R.id.date));
        // The project is typed with spaces around it, and the row below expects it trimmed.
        fillRepair(add, "15000", "450", " 更换机油 ", "城西4S店");
        click(add, R.id.btn_add);
        waitForToast("添加维保记录成功");
        assertTrue(add.isFinishing());

        returnTo(tab, add);
        waitForRows(list, 1);
        assertEquals("2024-3-5 15000 450 更换机油", rowText(list, 0));
    }

    @Test
    public void addingNeedsEveryField() throws Exception {
        Activity tab = fromTabBar();
        maintainList(tab);
        click(tab, R.id.btn_add_new_record);
        AddMaintainRecordActivity add = openNext(AddMaintainRecordActivity.class);
        // Each case leaves one field empty, or blank with spaces only; blank project and business
        // count as missing too.
        String[][] cases = {
                {"", "450", "机油", "4S店"},
                {"15000", "", "机油", "4S店"},
                {"15000", "450", "  ", "4S店"},
                {"15000", "450", "机油", " "},
        };
        for (String[] c : cases) {
            ShadowToast.reset();
            fillRepair(add, c[0], c[1], c[2], c[3]);
            click(add, R.id.btn_add);
            assertEquals("请将信息填写完整", ShadowToast.getTextOfLatestToast());
            assertFalse(add.isFinishing());
        }
        // None of the rejected forms may reach the server: the user's first page must hold no
        // repair element.
        assertFalse(call(R.string.get_maintain_record_url, false, "pageno", "1", "username", userName).contains("<repair>"));
    }

    @Test
    public void editingAMaintenanceRecordChangesIt() throws Exception {
        Activity tab = fromTabBar();
        addRepair(userName, "2024-4-2", "12000", "380", "小保养", "城西4S店");
        ListView list = maintainList(tab);
        waitForRows(list, 1);
        clickRow(list, 0);
        UpdateMaintainRecordActivity edit = openNext(UpdateMaintainRecordActivity.class);
        assertEquals("2024-4-2", text(edit, R.id.date));
        assertEquals("12000", text(edit, R.id.drive_mile));
        assertEquals("380", text(edit, R.id.maintain_money));
        assertEquals("小保养", text(edit, R.id.project_name));
        assertEquals("城西4S店", text(edit, R.id.business_name));

        click(edit, R.id.date);
        DatePickerDialog picker = datePicker();
        // Month 3, day 2 is the stored 2024-4-2, counted from 0 for months.
        assertEquals(3, picker.getDatePicker().getMonth());
        assertEquals(2, picker.getDatePicker().getDayOfMonth());
        type(edit, R.id.project_name, "大保养");
        type(edit, R.id.maintain_money, "980");
        click(edit, R.id.btn_update);
        waitForToast("操作成功");
        assertTrue(edit.isFinishing());

        returnTo(tab, edit);
        waitFor(() -> rowText(list, 0).endsWith("大保养"));
        // Only the project and the money change; the date and km keep their stored values.
        assertEquals("2024-4-2 12000 980 大保养", rowText(list, 0));
    }

    @Test
    public void deletingAMaintenanceRecordTakesItOffTheList() throws Exception {
        Activity tab = fromTabBar();
        addRepair(userName, "2024-4-2", "12000", "380", "小保养", "城西4S店");
        ListView list = maintainList(tab);
        waitForRows(list, 1);
        clickRow(list, 0);
        UpdateMaintainRecordActivity edit = openNext(UpdateMaintainRecordActivity.class);
        click(edit, R.id.btn_del);
        waitForToast("操作成功");
        assertTrue(edit.isFinishing());

        returnTo(tab, edit);
        // Deleting the only record must leave an empty list after the reload.
        waitFor(() -> list.getAdapter().getCount() == 0);
    }

    @Test
    public void editingNeedsEveryFieldAndARecordStillThere() throws Exception {
        Activity tab = fromTabBar();
        String id = addRepair(userName, "2024-4-2", "12000", "380", "小保养", "城西4S店");
        ListView list = maintainList(tab);
        waitForRows(list, 1);
        clickRow(list, 0);
        UpdateMaintainRecordActivity edit = openNext(UpdateMaintainRecordActivity.class);
        // Each field is blanked in turn and then restored, so only one field is ever missing per
        // click.
        int[] fields = {R.id.drive_mile, R.id.maintain_money, R.id.project_name, R.id.business_name};
        String[] blanks = {"", "", "  ", " "};
        for (int i = 0; i < fields.length; i++) {
            int field = fields[i];
            String old = text(edit, field);
            ShadowToast.reset();
            type(edit, field, blanks[i]);
            click(edit, R.id.btn_update);
            assertEquals("请将信息填写完整", ShadowToast.getTextOfLatestToast());
            type(edit, field, old);
        }
        // The record is removed on the server after the blank checks, so the next update and
        // delete fail on a missing record.
        call(R.string.del_maintain_record_url, false, "id", id);
        click(edit, R.id.btn_update);
        waitForToast("操作失败");
        ShadowToast.reset();
        click(edit, R.id.btn_del);
        waitForToast("操作失败");
        assertFalse(edit.isFinishing());
    }

    // ---- helpers

    /** Logged in, then the main grid's item at position. */
    private Activity fromGrid(int position) throws Exception {
        // Logs in only when no host activity exists yet, so a test that already logged in keeps
        // its session.
        if (host == null) {
            startLoggedIn();
        }
        GridView grid = (GridView) currentTab().findViewById(R.id.functionas_grid);
        clickRow(grid, position);
        // The grid item must switch the host's current tab to UseCarActivity.
        assertTrue(currentTab() instanceof UseCarActivity);
        return currentTab();
    }

    /** Logged in, then the tab bar's 用车. */
    private Activity fromTabBar() throws Exception {
        // Always logs in afresh, then clicks the use-car radio button on the host's tab bar.
        startLoggedIn();
        host.findViewById(R.id.radio_use_car).performClick();
        idle();
        assertTrue(currentTab() instanceof UseCarActivity);
        return currentTab();
    }

    private void calculate(Activity tab, String km, String money, String price) {
        type(tab, R.id.driver_miles, km);
        type(tab, R.id.oil_total_money, money);
        type(tab, R.id.oil_money_per_l, price);
        click(tab, R.id.btn_calculate);
    }

    /**
     * Clicks the ButtonBar button at index, counted from 0, then runs pending work. In these tests
     * 1 opens the history table and 2 the maintenance list.
     */
    private static void subTab(Activity tab, int index) {
        ((ButtonBar) tab.findViewById(R.id.button_bar)).getButtons().get(index).performClick();
        idle();
    }

    /** The 历史油耗 sub-tab's list. */
    private static ListView openHistory(Activity tab) {
        subTab(tab, 1);
        // The history table wraps its ListView, so a depth-first search finds the first ListView
        // inside it.
        ListView list = find(tab.findViewById(R.id.scrollListView), ListView.class);
        assertNotNull(list);
        return list;
    }

    private static ListView maintainList(Activity tab) {
        // Switches sub-tab only when the list isn't already in the view tree, as after grid item
        // 11.
        if (tab.findViewById(R.id.maintain_record_list) == null) {
            subTab(tab, 2);
        }
        return (ListView) tab.findViewById(R.id.maintain_record_list);
    }

    /** The edit screen's result reaches the tab as the framework hands it back. */
    private static void returnTo(Activity tab, Activity finished) {
        // Passes the finished screen's intent, result code and result intent to the tab through
        // receiveResult. Idling afterwards lets the tab act on them.
        shadowOf(tab).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        idle();
    }

    private static DatePickerDialog datePicker() {
        // Takes the first date picker still showing; the isShowing check passes over pickers
        // already closed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof DatePickerDialog && dialog.isShowing()) {
                return (DatePickerDialog) dialog;
            }
        }
        throw new AssertionError("no date picker");
    }

    private static void fillRepair(Activity activity, String km, String money, String project, String business) {
        type(activity, R.id.drive_mile, km);
        type(activity, R.id.maintain_money, money);
        type(activity, R.id.project_name, project);
        type(activity, R.id.business_name, business);
    }

    /** The texts of a row's TextViews, space separated. */
    private static String rowText(ListView list, int position) {
        StringBuilder out = new StringBuilder();
        // Builds a fresh row for position with no view to reuse, so the text comes from the
        // adapter's data, not from what is on screen.
        collect(((ListAdapter) list.getAdapter()).getView(position, null, list), out);
        // The trim drops the space left after the last text.
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        // Any TextView subclass, buttons included, adds its text and a space; other groups are
        // walked child by child. Texts 2024-5-1 and 450.0 give "2024-5-1 450.0 ".
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append(' ');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // The search is depth-first and pre-order: the view itself is checked first, then each
        // child in order. It returns null when nothing matches.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String today() {
        Calendar c = Calendar.getInstance();
        // Calendar months count from 0, hence the +1, and no part is padded: May 1 of 2024 gives
        // 2024-5-1.
        return c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
    }

    /** A fuel record made on the server as the calculator's save makes it; its id. */
    private static String addOil(String user, String km, String money, String price) throws Exception {
        // Posts with the parameter names the app sends, dated 2024-5-1, and requires the reply to
        // contain true.
        assertTrue(call(R.string.add_oil_using_url, false, "driving", km, "allmoney", money, "oilmoney", price,
                "addoiltime", "2024-5-1", "username", user).contains("true"));
        return lastId(R.string.get_oil_using_url, user);
    }

    private static String addRepair(String user, String date, String km, String money, String project,
            String business) throws Exception {
        // Uses the maintenance parameter names; the project goes in repaircont and the business in
        // repairbusiness.
        assertTrue(call(R.string.add_maintain_record_url, false, "driving", km, "repairmoney", money, "repairtime", date,
                "repairbusiness", business, "repaircont", project, "username", user).contains("true"));
        return lastId(R.string.get_maintain_record_url, user);
    }

    private static String lastId(int url, String user) throws Exception {
        String list = call(url, false, "pageno", "1", "username", user);
        // Takes the last id element on page 1. For "<id>3</id><id>7</id>", at points at the second
        // one, and the text from at + 4 up to its closing tag is 7.
        int at = list.lastIndexOf("<id>");
        return list.substring(at + 4, list.indexOf("</id>", at));
    }
}
