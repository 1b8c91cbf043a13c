package server;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The drive car tab's endpoints of the stand-in server (see CarAidServer). They stand in for the
 * weather service the app queried in the old Google weather-feed shape, for the backend's driving
 * indexes, highway and city road reports and traffic news lists (paged), and for the news article
 * pages that the news items link to. All answers come from stubs/data/drive_*.txt, picked by the
 * request's city and page.
 */
class DriveCarEndpoints {
    /** Rows per page of the road report and news lists. */
    static final int PAGE_SIZE = 5;
    static final String ARTICLE_PATH = "/drive_news_article";
    private static final String[] WEEK = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};

    static void register() {
        // GET ?hl=zh_cn&weather=<pinyin>; the app reads children 1, 2 and 4 of each
        // forecast_conditions by position, so nothing may stand between the elements.
        CarAidServer.handle("/weather", p -> {
            String city = p.getOrDefault("weather", "");
            StringBuilder out = new StringBuilder("<weather><forecast_information><city data=\"")
                    .append(CarAidServer.esc(city)).append("\"/></forecast_information>");
            for (String[] row : CarAidServer.data("drive_weather.txt")) {
                if (row[0].equals(city)) {
                    LocalDate day = LocalDate.now().plusDays(Integer.parseInt(row[1]));
                    out.append("<forecast_conditions>")
                            .append("<day_of_week data=\"").append(WEEK[day.getDayOfWeek().getValue() - 1]).append("\"/>")
                            .append("<low data=\"").append(row[2]).append("\"/>")
                            .append("<high data=\"").append(row[3]).append("\"/>")
                            .append("<icon data=\"\"/>")
                            .append("<condition data=\"").append(CarAidServer.esc(row[4])).append("\"/>")
                            .append("</forecast_conditions>");
                }
            }
            return CarAidServer.xml(out.append("</weather>").toString());
        });

        // POST city=<id>; no weather element for a city it has no indexes for.
        CarAidServer.handle("/weath_index", p -> {
            for (String[] row : CarAidServer.data("drive_index.txt")) {
                if (row[0].equals(p.get("city"))) {
                    return CarAidServer.xml("<weather>" + CarAidServer.elements("ifwashcar", row[1],
                            "washcarcont", row[2], "ifroadsecu", row[3], "roadsecucont", row[4],
                            "iftraffic", row[5], "trafficcont", row[6]) + "</weather>");
                }
            }
            return CarAidServer.xml("");
        });

        // GET ?pageno=N: the highway reports (where = 0).
        CarAidServer.handle("/high_road_conditions", p -> roads("0", p));

        // POST city=<id>&pageno=N: the reports of one city.
        CarAidServer.handle("/city_road_conditions", p -> roads(p.getOrDefault("city", ""), p));

        // GET ?pageno=N[&city=<id>]: news of the city, or of all cities when no city is sent.
        CarAidServer.handle("/traffic_news", p -> {
            String city = p.get("city");
            List<String[]> rows = new ArrayList<>();
            for (String[] row : CarAidServer.data("drive_news.txt")) {
                if (city == null || row[1].equals(city)) {
                    rows.add(row);
                }
            }
            int pageNo = CarAidServer.pageNo(p.get("pageno"));
            StringBuilder out = new StringBuilder(paging(rows.size(), pageNo));
            for (String[] row : CarAidServer.page(rows, pageNo, PAGE_SIZE)) {
                out.append("<news>").append(CarAidServer.elements("id", row[0], "title", row[2],
                        "addtime", row[3], "url", CarAidServer.base() + ARTICLE_PATH + "?id=" + row[0]))
                        .append("</news>");
            }
            return CarAidServer.xml(out.toString());
        });

        // The article page a news item's url gives: an XHTML page.
        CarAidServer.handle(ARTICLE_PATH, "application/xhtml+xml; charset=UTF-8", p -> {
            String title = "未找到该资讯";
            String time = "";
            String text = "";
            for (String[] row : CarAidServer.data("drive_news.txt")) {
                if (row[0].equals(p.get("id"))) {
                    title = row[2];
                    time = row[3];
                    text = row[4];
                }
            }
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\">"
                    + "<head><meta charset=\"UTF-8\"/><title>" + CarAidServer.esc(title) + "</title></head><body><h3>"
                    + CarAidServer.esc(title) + "</h3><p>" + CarAidServer.esc(time) + "</p><p>"
                    + CarAidServer.esc(text) + "</p></body></html>";
        });
    }

    /** The newsroad items of one page of the reports whose where column is where. */
    private static String roads(String where, Map<String, String> p) throws Exception {
        List<String[]> rows = new ArrayList<>();
        for (String[] row : CarAidServer.data("drive_roads.txt")) {
            if (row[0].equals(where)) {
                rows.add(row);
            }
        }
        int pageNo = CarAidServer.pageNo(p.get("pageno"));
        StringBuilder out = new StringBuilder(paging(rows.size(), pageNo));
        for (String[] row : CarAidServer.page(rows, pageNo, PAGE_SIZE)) {
            out.append("<newsroad>").append(CarAidServer.elements("title", row[1], "happentime", row[2],
                    "cont", row[3])).append("</newsroad>");
        }
        return CarAidServer.xml(out.toString());
    }

    /** The total page count and the page number echoed. */
    private static String paging(int rows, int pageNo) {
        return CarAidServer.elements("pagecount", String.valueOf((rows + PAGE_SIZE - 1) / PAGE_SIZE),
                "pageno", String.valueOf(pageNo));
    }
}
