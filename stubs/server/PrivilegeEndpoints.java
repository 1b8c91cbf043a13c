/*
 * Stands in for the privilege backend: the coupon (优惠券) and discount coupon (折扣券) catalogues by
 * city, the partner merchants (特约商家) by city and area, coupon downloads and each user's
 * downloaded coupons, and the pictures the catalogue answers link to. Coupons and merchants come
 * from stubs/data/privilege_coupons.txt and privilege_merchants.txt; downloads are kept in memory
 * per user name, each with its ordinal among that coupon's downloads.
 */
package server;

import static server.CarAidServer.DATA;
import static server.CarAidServer.base;
import static server.CarAidServer.codeResult;
import static server.CarAidServer.data;
import static server.CarAidServer.elements;
import static server.CarAidServer.handle;
import static server.CarAidServer.known;
import static server.CarAidServer.serve;
import static server.CarAidServer.xml;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The Privilege area's endpoints of the stand-in server (see CarAidServer). */
class PrivilegeEndpoints {
    private static final String COUPONS = "privilege_coupons.txt";
    private static final String MERCHANTS = "privilege_merchants.txt";
    private static final String IMAGE = "privilege_image.png";
    private static final String IMAGE_PATH = "/privilege_image/";

    /** A download: the coupon's kind (yh or zk), its id and the download's ordinal. */
    private static final class Download {
        final String kind;
        final String id;
        final int numId;

        Download(String kind, String id, int numId) {
            this.kind = kind;
            this.id = id;
            this.numId = numId;
        }
    }

    /** user name to that user's downloads, oldest first */
    private static final Map<String, List<Download>> downloads = new ConcurrentHashMap<>();
    /** "kind:id" to how many times that coupon was downloaded */
    private static final Map<String, Integer> downloadCounts = new ConcurrentHashMap<>();

    static void register() throws IOException {
        // type=yh [city=<id>]: the free coupons, of that city only when city is given.
        handle("/youhui", p -> catalogue("yh", p.get("city")));
        // type=zk [city=<id>]: the discount coupons, the same way.
        handle("/zhekou", p -> catalogue("zk", p.get("city")));
        // username, and yhqid (a free coupon) or zkqid (a discount coupon): records the download.
        handle("/download_youhui", p -> download(p.get("username"),
                p.containsKey("zkqid") ? "zk" : "yh", p.containsKey("zkqid") ? p.get("zkqid") : p.get("yhqid")));
        // username, type isyh or iszk: the user's downloads of that kind, with their ordinals.
        handle("/get_download_youhui_list", p -> downloaded(p.get("username"), p.get("type")));
        // [sellcity, sellarea]: the merchants of that city and area, all of them without either.
        handle("/get_youhui_shangjia", p -> merchants(p.get("sellcity"), p.get("sellarea")));
        serveImages();
    }

    private static String catalogue(String kind, String city) throws IOException {
        StringBuilder out = new StringBuilder();
        for (String[] row : data(COUPONS)) {
            if (row[0].equals(kind) && (city == null || row[2].equals(city))) {
                out.append(coupon("disc", row, null));
            }
        }
        return xml(out.toString());
    }

    /** One coupon row as the app's item element; the coupon's name travels as username. */
    private static String coupon(String item, String[] row, Integer numId) {
        return "<" + item + ">" + elements("id", row[1], "username", row[3], "city", row[2],
                "address", row[4], "image", base() + IMAGE_PATH + row[0] + row[1] + ".png",
                "telephone", row[5], "content", row[6], "num", row[7])
                + (numId == null ? "" : elements("numid", String.valueOf(numId)))
                + elements("starttime", row[8], "endtime", row[9]) + "</" + item + ">";
    }

    private static String[] find(String kind, String id) throws IOException {
        for (String[] row : data(COUPONS)) {
            if (row[0].equals(kind) && row[1].equals(id)) {
                return row;
            }
        }
        return null;
    }

    private static synchronized String download(String user, String kind, String id) throws IOException {
        if (!known(user)) {
            return codeResult(0, "请先登录");
        }
        if (id == null || find(kind, id) == null) {
            return codeResult(0, "该券不存在");
        }
        List<Download> mine = downloads.computeIfAbsent(user, u -> new ArrayList<>());
        for (Download d : mine) {
            if (d.kind.equals(kind) && d.id.equals(id)) {
                return codeResult(0, "您已下载过该券");
            }
        }
        int numId = downloadCounts.merge(kind + ":" + id, 1, Integer::sum);
        mine.add(new Download(kind, id, numId));
        return codeResult(1, "下载成功");
    }

    private static synchronized String downloaded(String user, String type) throws IOException {
        String kind = "iszk".equals(type) ? "zk" : "isyh".equals(type) ? "yh" : null;
        StringBuilder out = new StringBuilder();
        for (Download d : downloads.getOrDefault(user == null ? "" : user, new ArrayList<>())) {
            String[] row = d.kind.equals(kind) ? find(d.kind, d.id) : null;
            if (row != null) {
                out.append(coupon("userdata", row, d.numId));
            }
        }
        return xml(out.toString());
    }

    private static String merchants(String city, String area) throws IOException {
        StringBuilder out = new StringBuilder();
        for (String[] row : data(MERCHANTS)) {
            if ((city == null || row[2].equals(city)) && (area == null || row[3].equals(area))) {
                out.append("<sell>").append(elements("id", row[0], "sell_name", row[1], "sell_city", row[2],
                        "sell_area", row[3], "sell_address", row[4],
                        "sell_image", base() + IMAGE_PATH + "sell" + row[0] + ".png", "sell_telephone", row[5],
                        "content", row[6], "special", row[7])).append("</sell>");
            }
        }
        return xml(out.toString());
    }

    /**
     * The pictures at the <image> and <sell_image> links: one small PNG from stubs/data for each.
     * CarAidServer.handle answers only text/xml, so the image context is added to its server
     * directly.
     */
    private static void serveImages() throws IOException {
        serve(IMAGE_PATH, "image/png", Files.readAllBytes(DATA.resolve(IMAGE)));
    }
}
