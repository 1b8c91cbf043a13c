/*
 * Stands in for the traffic police backend: the cars and driver licences each user binds (kept in
 * memory per username, ids unique over all users), violation and demerit point lookups, vehicle and
 * driver registration checks with an SMS code, contact changes, and useful phone numbers. The
 * registrations, violations and phone numbers come from stubs/data/traffic_*.txt; contact changes
 * are kept in memory over the registration rows.
 */
package server;

import static server.CarAidServer.data;
import static server.CarAidServer.elements;
import static server.CarAidServer.handle;
import static server.CarAidServer.known;
import static server.CarAidServer.result;
import static server.CarAidServer.xml;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class TrafficEndpoints {
    /** username to bound cars: id, carplate, carframe, engineno, cartype, carcity */
    private static final Map<String, List<String[]>> cars = new ConcurrentHashMap<>();
    /** username to bound drivers: id, driveno, fileno, drivercity */
    private static final Map<String, List<String[]>> drivers = new ConcurrentHashMap<>();
    private static final AtomicInteger ids = new AtomicInteger();
    /** mobile number to the last code sent there */
    private static final Map<String, String> sms = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();
    /** Registration rows with their contact changes, loaded on first use. */
    private static List<String[]> vehicles;
    private static List<String[]> driverRecords;

    // traffic_vehicles.txt columns
    private static final int V_PLATE = 0, V_FRAME = 1, V_ENGINE = 2, V_TYPE = 3, V_CITY = 4, V_OWNER = 5,
            V_PHONE = 6, V_ADDRESS = 7, V_POSTCODE = 8, V_MOBILE = 9;
    // traffic_drivers.txt columns
    private static final int D_NO = 0, D_RECORD = 1, D_CITY = 2, D_NAME = 3, D_CLEAN = 4, D_SCORE = 5,
            D_VALID = 6, D_PHONE = 7, D_ADDRESS = 8, D_POSTCODE = 9, D_MOBILE = 10;

    /** The last SMS code sent to a mobile number: what the phone owner would read in the message. */
    public static String smsSentTo(String mobile) {
        return sms.get(mobile);
    }

    static void register() {
        // username: the user's bound cars.
        handle("/get_binding_cars", p -> {
            StringBuilder out = new StringBuilder();
            for (String[] c : cars.getOrDefault(p.get("username"), List.of())) {
                out.append("<carPlate>").append(elements("id", c[0], "carplate", c[1], "carframe", c[2],
                        "engineno", c[3], "carcity", c[5], "cartype", c[4])).append("</carPlate>");
            }
            return xml(out.toString());
        });
        // GET username, carplate, carframe, engineno, cartype, carcity: false for an unknown user
        // or a plate this user has bound already.
        handle("/add_binding_cars", p -> {
            String user = p.get("username");
            String plate = trim(p.get("carplate"));
            if (!known(user) || plate.isEmpty()) {
                return result(false);
            }
            List<String[]> list = cars.computeIfAbsent(user, k -> new CopyOnWriteArrayList<>());
            synchronized (list) {
                for (String[] c : list) {
                    if (c[1].equals(plate)) {
                        return result(false);
                    }
                }
                list.add(new String[] {String.valueOf(ids.incrementAndGet()), plate, trim(p.get("carframe")),
                        trim(p.get("engineno")), trim(p.get("cartype")), trim(p.get("carcity"))});
            }
            return result(true);
        });
        handle("/del_binding_cars", p -> result(remove(cars, p.get("id"))));
        // username, carplate (without its first two characters), carframe (its end), fdjh, cartype,
        // city: the violations of the matching car; none for an unknown car.
        handle("/weizhang_search", p -> {
            String[] v = findVehicle(p.get("carplate"), p.get("carframe"), p.get("fdjh"), p.get("cartype"), p.get("city"));
            StringBuilder out = new StringBuilder();
            if (v != null) {
                for (String[] w : data("traffic_violations.txt")) {
                    if (w[0].equals(v[V_PLATE])) {
                        out.append("<violation>").append(elements("carplate", w[0], "cartype", v[V_TYPE],
                                "addtime", w[1], "address", w[2], "action", w[3], "score", w[4], "money", w[5],
                                "state", w[6])).append("</violation>");
                    }
                }
            }
            return xml(out.toString());
        });
        handle("/get_binding_drivers", p -> {
            StringBuilder out = new StringBuilder();
            for (String[] d : drivers.getOrDefault(p.get("username"), List.of())) {
                out.append("<driver>").append(elements("id", d[0], "driveno", d[1], "fileno", d[2],
                        "drivercity", d[3])).append("</driver>");
            }
            return xml(out.toString());
        });
        // username, driveno, fileno, drivercity: false for an unknown user or a licence this user
        // has bound already.
        handle("/add_binding_driver", p -> {
            String user = p.get("username");
            String no = trim(p.get("driveno"));
            if (!known(user) || no.isEmpty()) {
                return result(false);
            }
            List<String[]> list = drivers.computeIfAbsent(user, k -> new CopyOnWriteArrayList<>());
            synchronized (list) {
                for (String[] d : list) {
                    if (d[1].equals(no)) {
                        return result(false);
                    }
                }
                list.add(new String[] {String.valueOf(ids.incrementAndGet()), no, trim(p.get("fileno")),
                        trim(p.get("drivercity"))});
            }
            return result(true);
        });
        handle("/del_binding_driver", p -> result(remove(drivers, p.get("id"))));
        // username, sfzhm, dabh (the record no or its end), city: code 1 and the driver's points,
        // code 0 for an unknown driver, code -3 when a number is missing.
        handle("/koufen_search", p -> {
            String no = trim(p.get("sfzhm"));
            String record = trim(p.get("dabh"));
            if (no.isEmpty() || record.isEmpty()) {
                return xml(elements("code", "-3"));
            }
            for (String[] d : driverRecords()) {
                if (d[D_NO].equals(no) && d[D_RECORD].endsWith(record) && d[D_CITY].equals(trim(p.get("city")))) {
                    return xml(elements("code", "1") + "<driver>" + elements("sfzhm", d[D_NO], "truename", d[D_NAME],
                            "cleantime", d[D_CLEAN], "score", d[D_SCORE]) + "</driver>");
                }
            }
            return xml(elements("code", "0"));
        });
        // carplate, carframe (last 6), sjhm, cartype: the registration and a new SMS code.
        handle("/car_info_verify", p -> {
            String plate = trim(p.get("carplate"));
            String frame = trim(p.get("carframe"));
            String[] v = null;
            for (String[] row : vehicles()) {
                if (row[V_PLATE].equals(plate) && frame.length() == 6 && row[V_FRAME].endsWith(frame)
                        && row[V_TYPE].equals(p.get("cartype"))) {
                    v = row;
                }
            }
            if (v == null) {
                return failure("车辆信息不符，请核对车牌号、车架号和车辆类型");
            }
            synchronized (v) {
                if (!v[V_MOBILE].equals(trim(p.get("sjhm")))) {
                    return failure("手机号码与登记信息不符，请先补登手机号码");
                }
                return xml(elements("code", "1", "sjresult", "1", "syr", v[V_OWNER], "cphm", v[V_PLATE],
                        "cjhm", frame, "cartype", v[V_TYPE], "sjhm", v[V_MOBILE], "lxdh", v[V_PHONE],
                        "zsxxdz", v[V_ADDRESS], "yzbm1", v[V_POSTCODE], "sjyzm", newCode(v[V_MOBILE])));
            }
        });
        // sjhm: a new code sent to that mobile.
        handle("/get_verify_code", p -> {
            String mobile = trim(p.get("sjhm"));
            if (mobile.isEmpty()) {
                return failure("请输入手机号码");
            }
            return xml(elements("sjyzm", newCode(mobile)));
        });
        // hphm, hpzl, clsbdh (frame end), lxdh, lxdz, sjhm, yzbm, sqlx, syr, username: changes the
        // vehicle's contact details.
        handle("/car_info_update", p -> {
            String frame = trim(p.get("clsbdh"));
            for (String[] v : vehicles()) {
                if (v[V_PLATE].equals(trim(p.get("hphm"))) && !frame.isEmpty() && v[V_FRAME].endsWith(frame)) {
                    String missing = update(v, p, V_PHONE, V_ADDRESS, V_MOBILE, V_POSTCODE);
                    return missing != null ? failure(missing) : xml(elements("code", "1", "message", "变更申请已提交"));
                }
            }
            return failure("未找到该车辆的登记信息");
        });
        // sfzhm, dabh, sjhm: the driver's registration and a new SMS code.
        handle("/driver_info_verify", p -> {
            for (String[] d : driverRecords()) {
                if (d[D_NO].equals(trim(p.get("sfzhm"))) && d[D_RECORD].equals(trim(p.get("dabh")))) {
                    synchronized (d) {
                        if (!d[D_MOBILE].equals(trim(p.get("sjhm")))) {
                            return failure("手机号码与登记信息不符，请先补登手机号码");
                        }
                        return xml(elements("code", "1", "sjresult", "1", "xm", d[D_NAME], "ljjf", d[D_SCORE],
                                "yxqz", d[D_VALID], "sjhm", d[D_MOBILE], "lxdh", d[D_PHONE], "lxzsxxdz", d[D_ADDRESS],
                                "lxzsyzbm", d[D_POSTCODE], "sjyzm", newCode(d[D_MOBILE])));
                    }
                }
            }
            return failure("驾驶人信息不符，请核对驾驶证号和档案编号");
        });
        // dabh, jszh, lxdh, lxdz, sjhm, yzbm, sqlx, syr, username: changes the driver's contact details.
        handle("/driver_info_update", p -> {
            for (String[] d : driverRecords()) {
                if (d[D_NO].equals(trim(p.get("jszh"))) && d[D_RECORD].equals(trim(p.get("dabh")))) {
                    String missing = update(d, p, D_PHONE, D_ADDRESS, D_MOBILE, D_POSTCODE);
                    return missing != null ? failure(missing) : xml(elements("code", "1", "message", "变更申请已提交"));
                }
            }
            return failure("未找到该驾驶人的登记信息");
        });
        // type (101-106), city (for 101-103): the matching phone numbers.
        handle("/useful_phone", p -> {
            String type = trim(p.get("type"));
            boolean perCity = type.equals("101") || type.equals("102") || type.equals("103");
            StringBuilder out = new StringBuilder();
            for (String[] r : data("traffic_phones.txt")) {
                if (r[4].equals(type) && (!perCity || r[2].equals(trim(p.get("city"))))) {
                    out.append("<usphone>").append(elements("id", r[0], "govername", r[1], "city", r[2],
                            "address", r[3], "type", r[4], "telephone", r[5])).append("</usphone>");
                }
            }
            return xml(out.toString());
        });
    }

    /** The car whose plate ends with plateEnd after its first two characters, whose frame ends with
     *  frameEnd, of that type and city; 嘉兴 (15) also needs the engine no. */
    private static String[] findVehicle(String plateEnd, String frameEnd, String engine, String type, String city)
            throws IOException {
        String frame = trim(frameEnd);
        for (String[] v : vehicles()) {
            if (v[V_PLATE].substring(2).equals(trim(plateEnd)) && !frame.isEmpty() && v[V_FRAME].endsWith(frame)
                    && v[V_TYPE].equals(type) && v[V_CITY].equals(trim(city))
                    && (!"15".equals(v[V_CITY]) || v[V_ENGINE].equalsIgnoreCase(trim(engine)))) {
                return v;
            }
        }
        return null;
    }

    /** Writes phone, address, mobile and postcode from lxdh, lxdz, sjhm and yzbm into the row, or
     *  names the first one missing. */
    private static String update(String[] row, Map<String, String> p, int phone, int address, int mobile, int postcode) {
        String[][] fields = {{"lxdh", "联系电话"}, {"lxdz", "联系地址"}, {"sjhm", "手机号码"}, {"yzbm", "邮政编码"}};
        for (String[] f : fields) {
            if (trim(p.get(f[0])).isEmpty()) {
                return "请输入" + f[1];
            }
        }
        synchronized (row) {
            row[phone] = trim(p.get("lxdh"));
            row[address] = trim(p.get("lxdz"));
            row[mobile] = trim(p.get("sjhm"));
            row[postcode] = trim(p.get("yzbm"));
        }
        return null;
    }

    private static boolean remove(Map<String, List<String[]>> bindings, String id) {
        for (List<String[]> list : bindings.values()) {
            if (list.removeIf(b -> b[0].equals(id))) {
                return true;
            }
        }
        return false;
    }

    private static synchronized List<String[]> vehicles() throws IOException {
        if (vehicles == null) {
            vehicles = new ArrayList<>(data("traffic_vehicles.txt"));
        }
        return vehicles;
    }

    private static synchronized List<String[]> driverRecords() throws IOException {
        if (driverRecords == null) {
            driverRecords = new ArrayList<>(data("traffic_drivers.txt"));
        }
        return driverRecords;
    }

    private static String newCode(String mobile) {
        String code = String.valueOf(10000 + random.nextInt(90000));
        sms.put(mobile, code);
        return code;
    }

    private static String failure(String message) {
        return xml(elements("code", "0", "sjresult", "0", "message", message));
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }
}
