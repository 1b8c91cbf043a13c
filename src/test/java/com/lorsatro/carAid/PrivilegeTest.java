/*
 * Robolectric tests of the privilege tab's sub-pages (free coupons, discount coupons, partner
 * merchants) and the account tab's lists of downloaded coupons. openFromGrid first switches to the
 * main page, taps a grid position, and returns the child at index 0 of button_bar_content as the
 * page shown. Account rows 3 and 4 open the my-coupon activities. Cities and areas are picked in
 * list dialogs found by their titles. Before reading rows or details, the tests wait for an exact
 * adapter count or for the server's 24-pixel picture. A chosen city is checked again after the
 * login flag is cleared and the app is started anew.
 */
package com.lorsatro.carAid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatro.carAid.component.YouHuiShangJiaPage;
import com.lorsatro.carAid.component.YouhuiPage;
import com.lorsatro.carAid.component.ZhekouPage;
import com.lorsatro.carAid.mid.RunTimeManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The privilege tab (coupons, discount coupons, partner merchants) and the account's my coupons. */
public class PrivilegeTest extends AppTest {
    /**
     * Main grid positions of the free coupon, discount coupon and partner merchant sub-pages.
     */
    private static final int GRID_FREE_RELATIVE = 13;
    private static final int GRID_CASH_VOUCHER = 14;
    private static final int GRID_FREE_MERCHANT = 15;
    /**
     * Rows of the account tab's functionality list.
     */
    private static final int ACCOUNT_MY_FREE_CARDS = 3;
    private static final int ACCOUNT_MY_ZHEKOU_CARDS = 4;

    /** Opens a main grid item, as a user taps it, and returns the privilege sub-page shown. */
    private View openFromGrid(int position) {
        // Going to the main page first lets this run from any tab, since the grid is looked up in
        // the current tab.
        host.findViewById(R.id.radio_main_page).performClick();
        idle();
        clickRow((AdapterView<?>) currentTab().findViewById(R.id.functionas_grid), position);
        assertTrue(currentTab() instanceof PrivilegeActivity);
        return shownSubPage();
    }

    private View shownSubPage() {
        return ((ViewGroup) currentTab().findViewById(R.id.button_bar_content)).getChildAt(0);
    }

    /** Taps an account row and returns the activity it opens. */
    private <T extends Activity> T openFromAccount(int row, Class<T> type) {
        host.findViewById(R.id.radio_account).performClick();
        idle();
        clickRow((AdapterView<?>) currentTab().findViewById(R.id.functionality_list), row);
        return openNext(type);
    }

    private static void waitForCount(AdapterView<?> list, int count) {
        // A list without an adapter counts as not ready, and the count must match exactly, so
        // waiting for 0 needs an adapter holding no rows.
        waitFor(() -> list.getAdapter() != null && ((ListAdapter) list.getAdapter()).getCount() == count);
    }

    private static String rowText(AdapterView<?> list, int position) {
        return ((TextView) ((ListAdapter) list.getAdapter()).getView(position, null, list)).getText().toString();
    }

    /** Picks item index of the latest list dialog, checking its title. */
    private static void pick(String title, int index) {
        shadowOf(dialogTitled(title)).clickOnItem(index);
        idle();
    }

    /** Waits until the picture the server links to (24 px, unlike the 48 px placeholder) shows. */
    private static void waitForPicture(Activity activity) {
        ImageView image = activity.findViewById(R.id.picture_view);
        waitFor(() -> {
            Drawable drawable = image.getDrawable();
            // A non-bitmap drawable, a null bitmap or any size other than 24 by 24 keeps the wait
            // going.
            if (!(drawable instanceof BitmapDrawable)) {
                return false;
            }
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            return bitmap != null && bitmap.getWidth() == 24 && bitmap.getHeight() == 24;
        });
    }

    @Test
    public void couponsOfTheChosenCityShowAndTheCityIsKeptForTheNextStart() throws Exception {
        startLoggedIn();
        View page = openFromGrid(GRID_FREE_RELATIVE);
        assertTrue(page instanceof YouhuiPage);
        ListView list = page.findViewById(R.id.youhui_list);
        // The default city lists five coupons.
        waitForCount(list, 5);
        assertEquals("西湖汽车美容(免费洗车一次)", rowText(list, 0));

        page.findViewById(R.id.city_set).performClick();
        idle();
        // Dialog row 2 is 温州, which lists a single coupon.
        pick("请选择城市", 2);
        assertEquals("温州", text(page, R.id.youhui_city));
        waitForCount(list, 1);
        assertEquals("鹿城车友会(免费空调清洗)", rowText(list, 0));

        // Clearing the flag before startApp makes the waitFor below wait for the new start's login
        // rather than return on the old state.
        RunTimeManager.setLogin(false);
        startApp();
        waitFor(RunTimeManager::isLogin);
        host.findViewById(R.id.radio_youhui).performClick();
        idle();
        // Read anew from the shown sub-page, since the earlier page object belongs to the previous
        // start.
        page = shownSubPage();
        assertEquals("温州", text(page, R.id.youhui_city));
        ListView restored = page.findViewById(R.id.youhui_list);
        waitForCount(restored, 1);
        assertEquals("鹿城车友会(免费空调清洗)", rowText(restored, 0));
        emptyReplyBeforeTheNextFrame(restored, 0);
    }

    @Test
    public void aDownloadedCouponShowsInMyFreeCouponsWithItsNumber() throws Exception {
        startLoggedIn();
        ListView list = openFromGrid(GRID_FREE_RELATIVE).findViewById(R.id.youhui_list);
        waitForCount(list, 5);
        clickRow(list, 0);
        YouhuiItemInfoActivity info = openNext(YouhuiItemInfoActivity.class);
        waitForPicture(info);
        // The detail is its own activity, so its fields are looked up under its decor view.
        assertEquals("西湖汽车美容", text(info.getWindow().getDecorView(), R.id.name));
        assertEquals("杭州市西湖区文三路88号", text(info.getWindow().getDecorView(), R.id.address));
        assertEquals("200", text(info.getWindow().getDecorView(), R.id.num));
        assertEquals("仅用于免费洗车一次,2012-12-31使用有效",
                text(info.getWindow().getDecorView(), R.id.description));

        click(info, R.id.btn_download);
        waitForToast("下载成功，请到个人中心查询下载结果");
        // A second download of the same coupon is refused with its own toast.
        click(info, R.id.btn_download);
        waitForToast("您已下载过该券");

        MyFreeCardsActivity mine = openFromAccount(ACCOUNT_MY_FREE_CARDS, MyFreeCardsActivity.class);
        ListView downloaded = mine.findViewById(R.id.youhui_list);
        waitForCount(downloaded, 1);
        View row = ((ListAdapter) downloaded.getAdapter()).getView(0, null, downloaded);
        assertEquals("西湖汽车美容(免费洗车一次)", text(row, R.id.title));
        // Number 1 because this is the coupon's only download in the test.
        assertEquals("您是第1个下载该券", text(row, R.id.num_id));
        // The go-to-download button stays hidden while the list has entries.
        assertEquals(View.GONE, mine.findViewById(R.id.go_to_download).getVisibility());

        clickRow(downloaded, 0);
        YouhuiItemInfoActivity shown = openNext(YouhuiItemInfoActivity.class);
        assertEquals("西湖汽车美容", text(shown.getWindow().getDecorView(), R.id.name));
        // Opened from my coupons, the detail hides its download button.
        assertEquals(View.GONE, shown.findViewById(R.id.btn_download).getVisibility());
        emptyReplyBeforeTheNextFrame(downloaded, 0);
    }

    @Test
    public void aDiscountCouponOfTheChosenCityDownloadsAndShowsInMyDiscountCoupons() throws Exception {
        startLoggedIn();
        View page = openFromGrid(GRID_CASH_VOUCHER);
        assertTrue(page instanceof ZhekouPage);
        ListView list = page.findViewById(R.id.youhui_list);
        waitForCount(list, 4);
        page.findViewById(R.id.city_set).performClick();
        idle();
        // Dialog row 6 is 嘉兴, which lists one discount coupon.
        pick("请选择城市", 6);
        assertEquals("嘉兴", text(page, R.id.youhui_city));
        waitForCount(list, 1);
        assertEquals("南湖车饰(车饰七五折)", rowText(list, 0));

        clickRow(list, 0);
        ZhekouItemInfoActivity info = openNext(ZhekouItemInfoActivity.class);
        waitForPicture(info);
        assertEquals("嘉兴市南湖区中山路66号", text(info.getWindow().getDecorView(), R.id.address));
        assertEquals("仅用于车饰七五折,2012-09-30使用有效", text(info.getWindow().getDecorView(), R.id.description));
        click(info, R.id.btn_download);
        waitForToast("下载成功，请到个人中心查询下载结果");

        // The free coupon list holds only free coupons.
        MyFreeCardsActivity free = openFromAccount(ACCOUNT_MY_FREE_CARDS, MyFreeCardsActivity.class);
        // An empty free list shows the go-to-download button, so the discount coupon is not
        // counted there.
        waitFor(() -> free.findViewById(R.id.go_to_download).getVisibility() == View.VISIBLE);

        MyZheKouCardsActivity mine = openFromAccount(ACCOUNT_MY_ZHEKOU_CARDS, MyZheKouCardsActivity.class);
        ListView downloaded = mine.findViewById(R.id.youhui_list);
        waitForCount(downloaded, 1);
        View row = ((ListAdapter) downloaded.getAdapter()).getView(0, null, downloaded);
        assertEquals("南湖车饰(车饰七五折)", text(row, R.id.title));
        assertEquals("您是第1个下载该券", text(row, R.id.num_id));
        clickRow(downloaded, 0);
        // A downloaded discount coupon opens in YouhuiItemInfoActivity, the same detail screen as
        // a free coupon.
        YouhuiItemInfoActivity shown = openNext(YouhuiItemInfoActivity.class);
        assertEquals("南湖车饰", text(shown.getWindow().getDecorView(), R.id.name));
        assertEquals(View.GONE, shown.findViewById(R.id.btn_download).getVisibility());
        emptyReplyBeforeTheNextFrame(list, 0);
        emptyReplyBeforeTheNextFrame(downloaded, 0);
    }

    @Test
    public void emptyMyCouponListsLeadToTheirPrivilegeSubTab() throws Exception {
        startLoggedIn();
        MyFreeCardsActivity free = openFromAccount(ACCOUNT_MY_FREE_CARDS, MyFreeCardsActivity.class);
        View goFree = free.findViewById(R.id.go_to_download);
        waitFor(() -> goFree.getVisibility() == View.VISIBLE);
        // In the empty state the go button is visible and the list itself is GONE.
        assertEquals(View.GONE, free.findViewById(R.id.youhui_list).getVisibility());
        goFree.performClick();
        idle();
        // The go button finishes the account's list activity and switches to the privilege tab on
        // the matching sub-page.
        assertTrue(free.isFinishing());
        assertTrue(currentTab() instanceof PrivilegeActivity);
        assertTrue(shownSubPage() instanceof YouhuiPage);

        MyZheKouCardsActivity discount = openFromAccount(ACCOUNT_MY_ZHEKOU_CARDS, MyZheKouCardsActivity.class);
        View goDiscount = discount.findViewById(R.id.go_to_download);
        waitFor(() -> goDiscount.getVisibility() == View.VISIBLE);
        goDiscount.performClick();
        idle();
        assertTrue(currentTab() instanceof PrivilegeActivity);
        assertTrue(shownSubPage() instanceof ZhekouPage);
    }

    @Test
    public void merchantsOfTheChosenCityAndAreaShowAndOneOpens() throws Exception {
        startLoggedIn();
        View page = openFromGrid(GRID_FREE_MERCHANT);
        assertTrue(page instanceof YouHuiShangJiaPage);
        ListView list = page.findViewById(R.id.youhui_shangjia_list);
        // Nine merchants across all cities, each row prefixed with its city in brackets.
        waitForCount(list, 9);
        assertEquals("(杭州)西湖汽车美容", rowText(list, 0));
        assertEquals("(嘉兴)南湖车饰", rowText(list, 8));

        page.findViewById(R.id.youhui_city_spinnew).performClick();
        idle();
        // City 0 with area 2 narrows the search to two merchants, whose rows drop the city prefix.
        pick("请选择优惠商家所在的城市", 0);
        page.findViewById(R.id.youhui_city_aera_spinnew).performClick();
        idle();
        pick("请选择优惠商家所在城市的区域", 2);
        click(currentTab(), R.id.btn_search);
        waitForCount(list, 2);
        assertEquals("西湖汽车美容", rowText(list, 0));
        assertEquals("西溪车管家", rowText(list, 1));

        clickRow(list, 1);
        YouHuiShangJiaInfoActivity info = openNext(YouHuiShangJiaInfoActivity.class);
        waitForPicture(info);
        View shown = info.getWindow().getDecorView();
        assertEquals("西溪车管家", text(shown, R.id.name));
        assertEquals("杭州市西湖区天目山路300号", text(shown, R.id.address));
        assertEquals("0571-88990011", text(shown, R.id.phone));
        assertEquals("保养、快修", text(shown, R.id.service_items));
        assertEquals("保养送机油滤芯", text(shown, R.id.service_content));
        emptyReplyBeforeTheNextFrame(list, 0);
    }

    @Test
    public void merchantSearchNeedsACityAndOneOfItsAreas() throws Exception {
        startLoggedIn();
        View page = openFromGrid(GRID_FREE_MERCHANT);
        ListView list = page.findViewById(R.id.youhui_shangjia_list);
        waitForCount(list, 9);

        // a picker left with Back picks nothing
        page.findViewById(R.id.youhui_city_spinnew).performClick();
        idle();
        // Leaving the city picker with Back selects no city, so the area picker refuses to open
        // and shows a toast.
        dialogTitled("请选择优惠商家所在的城市").onBackPressed();
        page.findViewById(R.id.youhui_city_aera_spinnew).performClick();
        idle();
        waitForToast("请先选择优惠商家所在的城市");
        click(currentTab(), R.id.btn_search);
        waitForToast("请选择城市");

        page.findViewById(R.id.youhui_city_spinnew).performClick();
        idle();
        pick("请选择优惠商家所在的城市", 1);
        click(currentTab(), R.id.btn_search);
        // A city without an area still refuses the search.
        waitForToast("请选择城市下面的具体区域");

        page.findViewById(R.id.youhui_city_aera_spinnew).performClick();
        idle();
        pick("请选择优惠商家所在城市的区域", 3);
        // The picked area's text is the first child of the area picker group.
        View areaText = ((ViewGroup) page.findViewById(R.id.youhui_city_aera_spinnew)).getChildAt(0);
        assertEquals("镇海区", ((TextView) areaText).getText().toString());

        // Another city drops the area picked for the first one.
        page.findViewById(R.id.youhui_city_spinnew).performClick();
        idle();
        pick("请选择优惠商家所在的城市", 2);
        // A new city empties the area text picked for the previous city.
        assertEquals("", ((TextView) areaText).getText().toString());
        page.findViewById(R.id.youhui_city_aera_spinnew).performClick();
        idle();
        dialogTitled("请选择优惠商家所在城市的区域").onBackPressed();
        // Clears the earlier identical toast, so the wait below can only pass on the new search's
        // toast.
        ShadowToast.reset();
        click(currentTab(), R.id.btn_search);
        waitForToast("请选择城市下面的具体区域");

        // An area with no partner merchant gives an empty list.
        page.findViewById(R.id.youhui_city_aera_spinnew).performClick();
        idle();
        pick("请选择优惠商家所在城市的区域", 3);
        click(currentTab(), R.id.btn_search);
        // Passes only once an adapter exists and holds zero rows.
        waitForCount(list, 0);
    }
}
