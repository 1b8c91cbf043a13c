/*
 * Drives the traffic police tab's info-change sub-tab (grid item 2) and useful-phones sub-tab
 * (grid item 3) under Robolectric, starting each test from a logged-in start. The car and driver
 * flows share one path. First the verify form is filled. Then the test waits for the SMS-code
 * field, types the value TrafficEndpoints.smsSentTo gives for that mobile, and either checks the
 * registration shown or goes on to a contact change that needs a second code. The order of steps
 * inside a test matters, because later screens read back what earlier ones submitted. rowText is
 * borrowed from TrafficPoliceTest.
 */
package com.lorsatro.carAid;

import static com.lorsatro.carAid.TrafficPoliceTest.rowText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.TrafficEndpoints;

/** The traffic police tab's info change and useful phones sub-tabs. */
public class TrafficPoliceInfoTest extends AppTest {

    @Test
    public void carVerifiedWithSmsCodeShowsRegistration() throws Exception {
        // openCarInfo presses the car button on the sub-tab that grid item 2 opened.
        CarInfoChangeActivity car = openCarInfo(fromGrid(2));
        verifyCar(car, "浙D12345", "123456", "13800000001");
        // Submitting the code page with the code field still empty must be refused.
        click(car, R.id.btn_submit_msg_num_verify);
        waitForToast("请输入验证码");
        // A five-digit code is wrong here, so the code page stays and a second refusal shows.
        enterCode(car, "00000");
        waitForToast("您输入的验证码有误，请重新输入");
        // a code asked for again replaces the first one
        String first = TrafficEndpoints.smsSentTo("13800000001");
        click(car, R.id.btn_get_verify_code);
        // On each check, a code that differs from the first is typed and submitted. The check is
        // true once car_host exists, meaning the registration page has replaced the code page. The
        // first code is never typed, so getting there proves the resent code was accepted.
        waitFor(() -> {
            String now = TrafficEndpoints.smsSentTo("13800000001");
            if (!now.equals(first)) {
                enterCode(car, now);
            }
            return car.findViewById(R.id.car_host) != null;
        });
        assertEquals("张三", text(car, R.id.car_host));
        // This car's registration is expected to show an empty driver_no.
        assertEquals("", text(car, R.id.driver_no));
        assertEquals("浙D12345", text(car, R.id.car_no));
        assertEquals("0575-85000001", text(car, R.id.phone_num));
        assertEquals("绍兴市越城区解放路1号", text(car, R.id.address));
        assertEquals("13800000001", text(car, R.id.mobile_num));
    }

    @Test
    public void carVerifyFormChecksAndServerRefusals() throws Exception {
        CarInfoChangeActivity car = openCarInfo(fromGrid(2));
        // Each row holds plate, last six of the frame, mobile and the expected toast. The first
        // three rows leave one field empty. The last two fill every field but use a frame (654321)
        // or a mobile (…09) that differs from the pair other tests verify with.
        String[][] cases = {
                {"", "123456", "13800000001", "请输入车牌号"},
                {"浙D12345", "", "13800000001", "请输入车架号后六位"},
                {"浙D12345", "123456", "", "请输入手机号码"},
                {"浙D12345", "654321", "13800000001", "车辆信息不符，请核对车牌号、车架号和车辆类型"},
                {"浙D12345", "123456", "13800000009", "手机号码与登记信息不符，请先补登手机号码"}};
        // All three fields are retyped on every pass, so no row inherits a value from the row
        // before it.
        for (String[] c : cases) {
            type(car, R.id.car_num, c[0]);
            type(car, R.id.car_frame_num, c[1]);
            type(car, R.id.phone_num, c[2]);
            click(car, R.id.btn_submit_verify);
            waitForToast(c[3]);
        }
        // No case may reach the code page.
        assertNull(car.findViewById(R.id.msg_verify_num));
    }

    @Test
    public void carContactChangeNeedsEveryFieldAndANewCode() throws Exception {
        // The tab is kept so the same car can be verified again after the change.
        Activity tab = fromGrid(2);
        CarInfoChangeActivity car = openCarInfo(tab);
        // The second registered car, whose phone and address differ from those of 浙D12345.
        verifyCar(car, "浙D54321", "654321", "13800000002");
        enterCode(car, TrafficEndpoints.smsSentTo("13800000002"));
        // The update page opens with its edit fields filled from the current registration.
        click(car, R.id.btn_change_info);
        assertEquals("0575-85000002", text(car, R.id.phone_num_edit));
        assertEquals("绍兴市柯桥区笛扬路8号", text(car, R.id.address_edit));
        // Address is the field emptied for the refusal. changeContact then sends the new phone,
        // address and postcode.
        changeContact(car, R.id.address_edit, "请输入联系地址");
        // The change is confirmed with a code sent to the same mobile as the verification.
        enterCode(car, TrafficEndpoints.smsSentTo("13800000002"));
        waitForToast("变更申请已提交");
        assertNull(car.findViewById(R.id.msg_verify_num));
        // A ScrollView holds at most one child, so a count of 1 shows the container still has
        // content after the code page went away.
        assertEquals(1, ((ScrollView) car.findViewById(R.id.content_container)).getChildCount());
        // the registration now holds the new contact details
        CarInfoChangeActivity again = openCarInfo(tab);
        verifyCar(again, "浙D54321", "654321", "13800000002");
        enterCode(again, TrafficEndpoints.smsSentTo("13800000002"));
        assertEquals("0575-86000000", text(again, R.id.phone_num));
        assertEquals("绍兴市柯桥区新址9号", text(again, R.id.address));
        assertEquals("312099", text(again, R.id.post_num));
    }

    @Test
    public void driverVerifiedWithSmsCodeShowsRegistration() throws Exception {
        Activity tab = fromGrid(2);
        click(tab, R.id.driver_info_change_btn);
        DriverInfoChangeActivity driver = openNext(DriverInfoChangeActivity.class);
        String[][] cases = {
                {"", "330600123456", "13900000001", "请输入驾驶证号"},
                {"330602198001010011", "", "13900000001", "请输入档案编号"},
                {"330602198001010011", "330600123456", "", "请输入手机号码"},
                {"330602198001010011", "330600000000", "13900000001", "驾驶人信息不符，请核对驾驶证号和档案编号"}};
        // fillDriver submits each time without waiting, so only the toast is awaited here.
        for (String[] c : cases) {
            fillDriver(driver, c[0], c[1], c[2]);
            waitForToast(c[3]);
        }
        fillDriver(driver, "330602198001010011", "330600123456", "13900000001");
        // Unlike verifyCar, fillDriver does not wait for the code field, so the wait is done here.
        waitFor(() -> driver.findViewById(R.id.msg_verify_num) != null);
        enterCode(driver, TrafficEndpoints.smsSentTo("13900000001"));
        assertEquals("张三", text(driver, R.id.driver_name));
        assertEquals("330602198001010011", text(driver, R.id.driver_license_no));
        assertEquals("330600123456", text(driver, R.id.record_no));
        assertEquals("2016-05-01", text(driver, R.id.driver_end_day));
        assertEquals("6", text(driver, R.id.current_score));
        assertEquals("13900000001", text(driver, R.id.mobile_num));
    }

    @Test
    public void driverContactChangeNeedsEveryFieldAndANewCode() throws Exception {
        Activity tab = fromGrid(2);
        click(tab, R.id.driver_info_change_btn);
        DriverInfoChangeActivity driver = openNext(DriverInfoChangeActivity.class);
        // The second registered driver, so the change does not alter what the driver test above
        // reads.
        fillDriver(driver, "330602198502020022", "330600654321", "13900000002");
        waitFor(() -> driver.findViewById(R.id.msg_verify_num) != null);
        enterCode(driver, TrafficEndpoints.smsSentTo("13900000002"));
        click(driver, R.id.btn_change_info);
        // The mobile edit field is filled with the mobile the driver was verified with.
        assertEquals("13900000002", text(driver, R.id.mobile_num_edit));
        // Here the mobile field is the one emptied, and changeContact restores it before the real
        // submit.
        changeContact(driver, R.id.mobile_num_edit, "请输入手机号码");
        enterCode(driver, TrafficEndpoints.smsSentTo("13900000002"));
        waitForToast("变更申请已提交");
        assertNull(driver.findViewById(R.id.msg_verify_num));
        click(tab, R.id.driver_info_change_btn);
        DriverInfoChangeActivity again = openNext(DriverInfoChangeActivity.class);
        fillDriver(again, "330602198502020022", "330600654321", "13900000002");
        waitFor(() -> again.findViewById(R.id.msg_verify_num) != null);
        enterCode(again, TrafficEndpoints.smsSentTo("13900000002"));
        // The address sent in the change shows on a new verification of the same driver.
        assertEquals("绍兴市柯桥区新址9号", text(again, R.id.address));
    }

    @Test
    public void contactChangesTheServerRefusesOpenNoSuccessPage() throws Exception {
        // The same server refusal is checked for the car screen and then the driver screen, both
        // from one tab.
        Activity tab = fromGrid(2);
        CarInfoChangeActivity car = openCarInfo(tab);
        verifyCar(car, "浙D12345", "123456", "13800000001");
        enterCode(car, TrafficEndpoints.smsSentTo("13800000001"));
        click(car, R.id.btn_change_info);
        refusedChange(car, "13800000001");
        click(tab, R.id.driver_info_change_btn);
        DriverInfoChangeActivity driver = openNext(DriverInfoChangeActivity.class);
        fillDriver(driver, "330602198001010011", "330600123456", "13900000001");
        waitFor(() -> driver.findViewById(R.id.msg_verify_num) != null);
        enterCode(driver, TrafficEndpoints.smsSentTo("13900000001"));
        click(driver, R.id.btn_change_info);
        refusedChange(driver, "13900000001");
    }

    @Test
    public void verifyRepliesWithoutMessageOrCutShortOpenNoCodePage() throws Exception {
        Activity tab = fromGrid(2);
        CarInfoChangeActivity car = openCarInfo(tab);
        click(tab, R.id.driver_info_change_btn);
        DriverInfoChangeActivity driver = openNext(DriverInfoChangeActivity.class);
        // Both replies are fed straight into receive. The first is complete XML with code 0 and no
        // code field. The second breaks off inside sjhm, so its XML never closes.
        String[] replies = {"<response><code>0</code><sjresult>0</sjresult></response>",
                "<response><code>1</code><sjresult>1</sjresult><sjyzm>12345</sjyzm><sjhm>1380"};
        for (String reply : replies) {
            // Resetting per pass makes the count cover only the two screens' toasts from this
            // reply.
            ShadowToast.reset();
            car.receive(reply, 0);
            driver.receive(reply, 0);
            idle();
            // One toast per screen, and the latest carries the generic failure text.
            assertEquals(2, ShadowToast.shownToastCount());
            assertEquals("操作失败", ShadowToast.getTextOfLatestToast());
            assertNull(car.findViewById(R.id.msg_verify_num));
            assertNull(driver.findViewById(R.id.msg_verify_num));
        }
    }

    @Test
    public void registerPhoneHelpDialogs() throws Exception {
        Activity tab = fromGrid(2);
        // The register-phone help button on the car screen opens a dialog found by its title.
        click(openCarInfo(tab), R.id.btn_regist_phone_num);
        AlertDialog help = dialogTitled("补登手机号码");
        assertEquals("请致电示例市电话车管所业务受理平台0000-00000000", shadowOf(help).getMessage().toString());
        click(tab, R.id.driver_info_change_btn);
        click(openNext(DriverInfoChangeActivity.class), R.id.btn_regist_phone_num);
        // The driver screen's dialog is taken as the latest shown rather than looked up by title.
        help = ShadowAlertDialog.getLatestAlertDialog();
        // The car and driver screens word this help differently, so each text is pinned exactly.
        assertEquals("请致电绍兴电话车管所业务受理平台 0000-00000000", shadowOf(help).getMessage().toString());
    }

    @Test
    public void usefulPhonesByCityAndKindWithCityKept() throws Exception {
        Activity tab = fromGrid(3);
        // Before any pick, the sub-tab shows 杭州.
        assertEquals("杭州", text(tab, R.id.youhui_city));
        click(tab, R.id.city_set);
        AlertDialog picker = dialogTitled("请选择城市");
        // Item 3 of the picker is 绍兴, as the next assert confirms.
        shadowOf(picker).clickOnItem(3);
        idle();
        assertEquals("绍兴", text(tab, R.id.youhui_city));
        ListView kinds = tab.findViewById(R.id.phones_type_list);
        // Six kinds for 绍兴, the first named after the city.
        assertEquals(6, kinds.getAdapter().getCount());
        assertEquals("绍兴市违章处理地址和电话", kind(kinds, 0));
        assertEquals("咨询投诉和救援电话", kind(kinds, 5));
        clickRow(kinds, 0);
        // Clicking a kind starts UsefulPhonesListActivity; waitOpen waits for that start before
        // opening it.
        ListView phones = waitOpen(UsefulPhonesListActivity.class).findViewById(R.id.phones_num_list);
        assertEquals(2, phones.getAdapter().getCount());
        assertEquals("绍兴市交警支队违章处理中心", rowText(phones, 0, R.id.name));
        assertEquals("0575-85100001", rowText(phones, 0, R.id.phone));
        assertEquals("地址: 绍兴市越城区二环北路100号", rowText(phones, 0, R.id.address));
        // The kinds list on the tab still works after a phones list has opened.
        clickRow(kinds, 3);
        phones = waitOpen(UsefulPhonesListActivity.class).findViewById(R.id.phones_num_list);
        assertEquals("浙江交通之声", rowText(phones, 0, R.id.name));
        // no 金华 entry of that kind
        click(tab, R.id.city_set);
        // Item 4 is 金华, as the last assert shows.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        idle();
        clickRow(kinds, 0);
        waitForToast("没有找到相应的电话号码");
        // The picked city is saved as an int id; 金华 gives 16, while -1 would mean nothing was
        // saved.
        assertEquals(16, RuntimeEnvironment.getApplication().getSharedPreferences("sp_car_aid", Context.MODE_PRIVATE)
                .getInt("sp_key_useful_phone_city_id", -1));
        // A new fromGrid(3) logs in again and the sub-tab still shows the saved city.
        assertEquals("金华", text(fromGrid(3), R.id.youhui_city));
    }

    // ---- helpers ----

    private Activity fromGrid(int item) throws Exception {
        // Unlike the fromGrid in TrafficPoliceTest, this one has no setup hook and does not check
        // the tab type.
        startLoggedIn();
        GridView grid = currentTab().findViewById(R.id.functionas_grid);
        clickRow(grid, item);
        // The current tab is read again after the click, because the grid item switches tabs.
        return currentTab();
    }

    private CarInfoChangeActivity openCarInfo(Activity tab) {
        click(tab, R.id.car_info_change_btn);
        return openNext(CarInfoChangeActivity.class);
    }

    /** Sends the vehicle verify form (small car) and waits for the code page. */
    private static void verifyCar(Activity car, String plate, String frame, String mobile) {
        type(car, R.id.car_num, plate);
        type(car, R.id.car_frame_num, frame);
        type(car, R.id.phone_num, mobile);
        click(car, R.id.btn_submit_verify);
        // The code field appearing is the sign that the server accepted the form.
        waitFor(() -> car.findViewById(R.id.msg_verify_num) != null);
    }

    /**
     * Submits without waiting, so callers can wait for either a refusal toast or the code page.
     */
    private static void fillDriver(Activity driver, String no, String record, String mobile) {
        type(driver, R.id.driver_license_num, no);
        type(driver, R.id.record_num, record);
        type(driver, R.id.phone_num, mobile);
        click(driver, R.id.btn_submit_verify);
    }

    /**
     * Types and submits only. Each caller waits for its own outcome: a toast, a page or a view.
     */
    private static void enterCode(Activity screen, String code) {
        type(screen, R.id.msg_verify_num, code);
        click(screen, R.id.btn_submit_msg_num_verify);
    }

    /** On the update page: an emptied field is refused; then new phone, address and postcode go out
     *  and the code page opens. */
    private static void changeContact(Activity screen, int emptied, String refusal) {
        // The filled-in value is saved so the field can be put back after the refusal.
        String before = text(screen, emptied);
        type(screen, emptied, "");
        click(screen, R.id.btn_submit_info_change);
        waitForToast(refusal);
        // Restoring first means only phone, address and postcode change. When the emptied field is
        // address, the next lines overwrite it anyway.
        type(screen, emptied, before);
        type(screen, R.id.phone_num_edit, "0575-86000000");
        type(screen, R.id.address_edit, "绍兴市柯桥区新址9号");
        type(screen, R.id.post_num_edit, "312099");
        click(screen, R.id.btn_submit_info_change);
        waitFor(() -> screen.findViewById(R.id.msg_verify_num) != null);
    }

    /** A blank address passes the form but not the server: its refusal shows and the code page stays. */
    private static void refusedChange(Activity screen, String mobile) {
        // A single space is not empty to the form check but is refused after the code is entered.
        type(screen, R.id.address_edit, " ");
        click(screen, R.id.btn_submit_info_change);
        waitFor(() -> screen.findViewById(R.id.msg_verify_num) != null);
        enterCode(screen, TrafficEndpoints.smsSentTo(mobile));
        waitForToast("请输入联系地址");
        // After the refusal the code page is still shown and no success page replaces it.
        assertNotNull(screen.findViewById(R.id.msg_verify_num));
    }

    private static String kind(ListView kinds, int position) {
        // Each kind row is built from the adapter with no convertView and read as a bare TextView.
        return ((TextView) kinds.getAdapter().getView(position, null, kinds)).getText().toString();
    }

    private <T extends Activity> T waitOpen(Class<T> type) {
        // Peeking leaves the started intent in place for openNext to take.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return openNext(type);
    }
}
