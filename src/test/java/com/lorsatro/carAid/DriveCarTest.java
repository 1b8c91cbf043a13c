/*
 * Robolectric tests of the drive-car tab. Each test logs in and reaches the tab in one of two
 * ways: through a main grid position (4 weather, 5 highway reports, 6 city reports, 7 traffic
 * news) or through the host's drive radio and the tab's button bar. It then compares view and
 * list-row texts with fixed expected values. Private helpers look a TextView up by id in whichever
 * tab is current, render an adapter row to read its text, and pick a row of the city dialog. The
 * waiting variants hand the same reads to waitFor, so a check passes once the loaded text appears
 * rather than only at the first read. Tests of kept choices call restart, which clears
 * RunTimeManager's login flag and starts the app again, and then expect the city chosen earlier.
 */
package com.lorsatro.carAid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsatro.carAid.mid.RunTimeManager;
import com.lorsatro.carAid.page.WeathPage;
import com.lorsatro.carAid.view.ButtonBar;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;

import org.junit.Test;

/** The drive car tab: weather and indexes, highway and city road reports, traffic news. */
public class DriveCarTest extends AppTest {
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one: Calendar numbers Sunday 1 through Saturday 7, so
     * index 0 is the Sunday label and index 6 the Saturday one.
     */
    private static final String[] WEEK = {"星期天", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    /** Logs in and taps main grid item position, which opens the drive tab on a sub-tab. */
    private void openFromGrid(int position) throws Exception {
        // Login has to come first, because gridTo looks the grid up in whatever tab is current.
        startLoggedIn();
        gridTo(position);
    }

    /** Starts the app anew with the login it saved, as after a restart. */
    private void restart() {
        // Clearing the flag before startApp is what makes the waitFor below wait for the new
        // start's login; with the flag still true it would return at once on the old state.
        RunTimeManager.setLogin(false);
        startApp();
        waitFor(RunTimeManager::isLogin);
    }

    private void gridTo(int position) {
        GridView grid = (GridView) currentTab().findViewById(R.id.functionas_grid);
        // A zero-based position p is only clickable once the grid holds p + 1 items, e.g. position
        // 7 waits for 8 rows.
        waitForRows(grid, position + 1);
        clickRow(grid, position);
        // Fails the test at once if the grid position opened a tab other than the drive tab.
        assertTrue(currentTab() instanceof DriveCarActivity);
    }

    private String text(int id) {
        // The view is looked up anew on each call, so after restart it reads the new tab's view
        // instead of one from the earlier start.
        return ((TextView) currentTab().findViewById(id)).getText().toString();
    }

    private void waitForText(int id, String text) {
        waitFor(() -> text.equals(text(id)));
    }

    /** The text of view id in row position of list, as the list shows it. */
    private static String rowText(ListView list, int position, int id) {
        // A null convertView makes the adapter build a fresh row, so the text is what it renders
        // for that position even when the row is off screen.
        View row = ((ListAdapter) list.getAdapter()).getView(position, null, list);
        // An id of 0 means the row itself is the TextView, as for the trailing 更多 row; any other
        // id is searched inside the row.
        return ((TextView) (id == 0 ? row : row.findViewById(id))).getText().toString();
    }

    private static void waitForRowText(ListView list, int position, int id, String text) {
        // The count test runs first and && stops there, so rowText never asks for a position the
        // adapter lacks yet; e.g. position 1 needs at least 2 rows.
        waitFor(() -> list.getAdapter().getCount() > position && text.equals(rowText(list, position, id)));
    }

    /** Taps the city button and picks row which of the "请选择城市" dialog. */
    private void pickCity(int which) {
        click(currentTab(), R.id.btn_weather_city_set);
        shadowOf(dialogTitled("请选择城市")).clickOnItem(which);
        // Lets the main looper run what the pick posted before a caller reads the city label.
        idle();
    }

    private static String dayLabel(int daysAhead) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, daysAhead);
        // Calendar.add on DAY_OF_YEAR rolls over month and year ends. For example, on a Monday the
        // 6th, dayLabel(1) gives 7日 followed by WEEK[2], since Tuesday's DAY_OF_WEEK is 3.
        return calendar.get(Calendar.DATE) + "日" + WEEK[calendar.get(Calendar.DAY_OF_WEEK) - 1];
    }

    @Test
    public void weatherShowsThreeDaysAndTheDrivingIndexesOfHangzhou() throws Exception {
        openFromGrid(4);
        // Only the first value is waited for; the plain assertEquals calls that follow rely on the
        // whole three-day block being filled by then.
        waitForText(R.id.today_high, "最高温度21℃");
        assertEquals("最低温度12℃", text(R.id.today_low));
        assertEquals("多云", text(R.id.today_daylight_weather));
        assertEquals("多云", text(R.id.today_night_weather));
        assertEquals("最高温度23℃", text(R.id.tomorrow_high));
        assertEquals("晴", text(R.id.tomorrow_night_weather));
        assertEquals("最低温度11℃", text(R.id.third_day_low));
        assertEquals("小雨", text(R.id.third_day_daylight_weather));
        // The date labels are checked against the test machine's clock through dayLabel, for today
        // and for one and two days ahead.
        assertEquals(dayLabel(0), text(R.id.today_date));
        assertEquals(dayLabel(1), text(R.id.tomorrow_date));
        assertEquals(dayLabel(2), text(R.id.third_day_date));
        assertEquals("杭州", text(R.id.text_weather_city));

        // The indexes get a wait of their own, so the test does not rely on them filling in
        // together with the forecast.
        waitForText(R.id.wash_car_index, "较适宜");
        assertEquals("    未来两天无雨，适宜洗车。", text(R.id.wash_car_index_cont));
        assertEquals("较安全", text(R.id.road_security_car_index));
        assertEquals("    路面干燥，注意早晚高峰车流。", text(R.id.road_security_index_cont));
        assertEquals("畅通", text(R.id.traffic_index));
        assertEquals("    主城区主干道车流平稳。", text(R.id.traffic_index_cont));
    }

    @Test
    public void aWeatherCityChosenIsShownAndKeptForTheNextStart() throws Exception {
        openFromGrid(4);
        waitForText(R.id.today_high, "最高温度21℃");
        // Dialog row 2 is 宁波. The label is asserted directly, while the forecast and indexes below
        // are waited for because they change only after their data arrives.
        pickCity(2);
        assertEquals("宁波", text(R.id.text_weather_city));
        waitForText(R.id.today_high, "最高温度19℃");
        assertEquals("阴", text(R.id.today_daylight_weather));
        waitForText(R.id.wash_car_index, "不宜");
        assertEquals("    雨天路滑，请减速慢行。", text(R.id.road_security_index_cont));

        // A new start of the app opens the weather on the saved city.
        restart();
        // After restart the host is a new activity, and the drive tab is reached by its radio
        // button instead of the grid.
        host.findViewById(R.id.radio_drive_car).performClick();
        idle();
        assertEquals("宁波", text(R.id.text_weather_city));
        waitForText(R.id.today_high, "最高温度19℃");
        waitForText(R.id.traffic_index, "缓行");
    }

    @Test
    public void weatherRepliesArrivingWhileTheLastOneIsShownKeepTheScreen() throws Exception {
        openFromGrid(4);
        waitForText(R.id.today_high, "最高温度21℃");
        // The page is taken as the parent of the index view, so receive is called on the very page
        // being shown.
        WeathPage page = (WeathPage) currentTab().findViewById(R.id.weath_index).getParent();
        // The reply string comes from call with the weather URL resource and the hl and weather
        // parameters; it is fed to receive unchanged.
        String reply = call(R.string.get_weather_url, true, "hl", "zh_cn", "weather", "ningbo");
        // as the connection worker delivers them, while the main looper shows the earlier ones
        Thread worker = new Thread(() -> {
            // 3000 deliveries from a second thread, while the main thread keeps draining the
            // looper, make screen updates overlap incoming replies. The assertion then requires
            // the page to still show the ningbo forecast.
            for (int i = 0; i < 3000; i++) {
                page.receive(reply, 1);
            }
        });
        worker.start();
        // Main-looper tasks keep running while the worker is busy; the extra idle after the loop
        // drains what the last receive posted.
        while (worker.isAlive()) {
            idle();
        }
        idle();
        assertEquals("最高温度19℃", text(R.id.today_high));
    }

    @Test
    public void highwayReportsShowAndMoreAppendsTheNextPage() throws Exception {
        openFromGrid(5);
        ListView list = (ListView) currentTab().findViewById(R.id.highroad_conditions_list);
        // Five reports plus the trailing 更多 row at position 5.
        waitForRows(list, 6);
        assertEquals(6, list.getAdapter().getCount());
        assertEquals("沪杭高速嘉兴段车流量大", rowText(list, 0, R.id.highroad_title));
        assertEquals("2024-5-6 08:30", rowText(list, 0, R.id.message_time));
        assertEquals("沪杭高速嘉兴至杭州方向车流量较大，车辆缓慢通行。", rowText(list, 0, R.id.message_content));
        assertEquals("更多", rowText(list, 5, 0));

        // Tapping 更多 appends the second page: 6 rows become 8, with the old row 4 kept, new
        // reports at rows 5 and 6, and 更多 moved to row 7.
        clickRow(list, 5);
        waitForRows(list, 8);
        assertEquals(8, list.getAdapter().getCount());
        assertEquals("杭宁高速湖州段有雾", rowText(list, 4, R.id.highroad_title));
        assertEquals("绕城高速北线缓行", rowText(list, 5, R.id.highroad_title));
        assertEquals("沪昆高速金华段恢复通行", rowText(list, 6, R.id.highroad_title));
        assertEquals("更多", rowText(list, 7, 0));

        // every page is loaded: 更多 asks for nothing and the list stays whole
        clickRow(list, 7);
        settle();
        assertEquals(8, list.getAdapter().getCount());
        emptyReplyBeforeTheNextFrame(list, 0);
    }

    @Test
    public void cityReportsShowHangzhouAndMoreAppendsItsNextPage() throws Exception {
        openFromGrid(6);
        // Without a stored choice, the city label starts at 杭州.
        assertEquals("杭州", text(R.id.text_weather_city));
        ListView list = (ListView) currentTab().findViewById(R.id.cityroad_conditions_list);
        waitForRows(list, 6);
        assertEquals("延安路南往北缓行", rowText(list, 0, R.id.highroad_title));
        assertEquals("天目山路事故", rowText(list, 4, R.id.highroad_title));

        // Same paging as the highway list: five reports plus 更多 become seven plus 更多.
        clickRow(list, 5);
        waitForRows(list, 8);
        assertEquals("天目山路事故", rowText(list, 4, R.id.highroad_title));
        assertEquals("莫干山路畅通", rowText(list, 5, R.id.highroad_title));
        assertEquals("秋涛路施工结束", rowText(list, 6, R.id.highroad_title));
        assertEquals("更多", rowText(list, 7, 0));
    }

    @Test
    public void aRoadCityChosenShowsItsReportsAndIsKept() throws Exception {
        openFromGrid(6);
        ListView list = (ListView) currentTab().findViewById(R.id.cityroad_conditions_list);
        waitForRows(list, 6);
        // after 更多, another city still starts at its first page
        clickRow(list, 5);
        waitForRows(list, 8);
        // Dialog row 1 is 温州.
        pickCity(1);
        assertEquals("温州", text(R.id.text_weather_city));
        waitForRowText(list, 0, R.id.highroad_title, "温州大道东向西缓行");
        // A count of 3 instead of 8 shows the new city's first page replaced the list rather than
        // being appended to it.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("瓯江大桥畅通", rowText(list, 1, R.id.highroad_title));

        restart();
        host.findViewById(R.id.radio_drive_car).performClick();
        idle();
        ((ButtonBar) currentTab().findViewById(R.id.button_bar)).getButtons().get(2).performClick();
        idle();
        assertEquals("温州", text(R.id.text_weather_city));
        // Looked up again, because the restarted tab is a new activity with its own list.
        ListView again = (ListView) currentTab().findViewById(R.id.cityroad_conditions_list);
        waitForRowText(again, 0, R.id.highroad_title, "温州大道东向西缓行");
    }

    @Test
    public void newsOfAllCitiesPageByPageWithTheNewMarkOnTheFirstTenRows() throws Exception {
        openFromGrid(7);
        // With no city chosen, the news opens on 所有城市.
        assertEquals("所有城市", text(R.id.text_weather_city));
        ListView list = (ListView) currentTab().findViewById(R.id.traffic_news_list);
        waitForRows(list, 6);
        assertEquals("杭州五一期间交通管制公告", rowText(list, 0, R.id.news_title));
        assertEquals("2024-5-6", rowText(list, 0, R.id.message_time));
        assertEquals("杭州机动车年检新规", rowText(list, 4, R.id.news_title));
        assertEquals("更多", rowText(list, 5, 0));

        // News pages give 5, then 5 more, then 1 more: 6 rows with 更多, then 11, then 12.
        clickRow(list, 5);
        waitForRows(list, 11);
        assertEquals("杭州机动车年检新规", rowText(list, 4, R.id.news_title));
        assertEquals("绍兴城区部分道路改为单行", rowText(list, 5, R.id.news_title));
        assertEquals("嘉兴雾天行车提示", rowText(list, 9, R.id.news_title));

        clickRow(list, 10);
        waitForRows(list, 12);
        assertEquals("杭州新增公共停车场", rowText(list, 10, R.id.news_title));
        assertEquals("更多", rowText(list, 11, 0));
        // Past the last page the count stays at 12.
        clickRow(list, 11);
        settle();
        assertEquals(12, list.getAdapter().getCount());
        View row9 = list.getAdapter().getView(9, null, list);
        View row10 = list.getAdapter().getView(10, null, list);
        // The new-message mark shows on rows 0 to 9 and is gone from row 10 on; rows 9 and 10 are
        // the boundary pair.
        assertEquals(View.VISIBLE, row9.findViewById(R.id.new_msg_tip).getVisibility());
        assertEquals(View.GONE, row10.findViewById(R.id.new_msg_tip).getVisibility());
        emptyReplyBeforeTheNextFrame(list, 0);
    }

    @Test
    public void aNewsCityChosenFromTheTabBarShowsOnlyItsNewsAndIsKept() throws Exception {
        startLoggedIn();
        host.findViewById(R.id.radio_drive_car).performClick();
        idle();
        ((ButtonBar) currentTab().findViewById(R.id.button_bar)).getButtons().get(3).performClick();
        idle();
        ListView list = (ListView) currentTab().findViewById(R.id.traffic_news_list);
        waitForRows(list, 6);
        assertEquals("温州新增电子警察抓拍点", rowText(list, 1, R.id.news_title));
        // The list is paged to 11 rows before the city pick, so the pick has to start the new city
        // at its first page.
        clickRow(list, 5);
        waitForRows(list, 11);

        // Dialog row 1 is 杭州 here; its news gives 5 reports plus 更多, and then 6 plus 更多 after one
        // tap.
        pickCity(1);
        assertEquals("杭州", text(R.id.text_weather_city));
        waitForRowText(list, 1, R.id.news_title, "杭州地铁施工路段绕行提示");
        assertEquals("杭州绕城高速限速调整", rowText(list, 4, R.id.news_title));
        clickRow(list, 5);
        waitForRows(list, 7);
        assertEquals("杭州新增公共停车场", rowText(list, 5, R.id.news_title));

        restart();
        // After the restart the news is reached through the grid, and the kept city must come back
        // there too.
        gridTo(7);
        assertEquals("杭州", text(R.id.text_weather_city));
        ListView again = (ListView) currentTab().findViewById(R.id.traffic_news_list);
        waitForRowText(again, 1, R.id.news_title, "杭州地铁施工路段绕行提示");
    }

    @Test
    public void tappingANewsRowShowsItsArticleAndBackCloses() throws Exception {
        openFromGrid(7);
        ListView list = (ListView) currentTab().findViewById(R.id.traffic_news_list);
        waitForRows(list, 6);
        clickRow(list, 2);
        TrafficNewActivity article = openNext(TrafficNewActivity.class);
        String url = shadowOf((WebView) article.findViewById(R.id.news_webview)).getLastLoadedUrl();
        // The page is fetched through java.net.URL from the address the WebView last loaded, so
        // the article text is checked as served there.
        String page = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        // Passing page as the message prints the whole fetched page when the check fails.
        assertTrue(page, page.contains("杭州地铁施工路段绕行提示"));
        assertTrue(page, page.contains("文三路、秋石高架部分路段因地铁施工需绕行。"));

        click(article, R.id.back);
        // The back button finishes only the article activity.
        assertTrue(article.isFinishing());
    }

    @Test
    public void backInTheDriveTabAsksBeforeLeaving() throws Exception {
        openFromGrid(4);
        currentTab().onBackPressed();
        idle();
        AlertDialog dialog = dialogTitled("是否退出程序");
        // The neutral button dismisses the question and the tab stays open; the second back below
        // shows the dialog again, and there the positive button finishes the tab.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(!currentTab().isFinishing());
        currentTab().onBackPressed();
        idle();
        dialogTitled("是否退出程序").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(currentTab().isFinishing());
    }
}
