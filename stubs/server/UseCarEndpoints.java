/*
 * Stands in for the use car tab's backend: the fuel records that the calculator saves (with the
 * three figures worked out from what the app sends) and the maintenance records, each kept in
 * memory for the user who sent it, under ids unique in this server. Every list answer holds all of
 * the user's records, since the app only ever asks for page 1.
 */
package server;

import static server.CarAidServer.elements;
import static server.CarAidServer.handle;
import static server.CarAidServer.result;
import static server.CarAidServer.xml;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The UseCar area's endpoints of the stand-in server (see CarAidServer). */
class UseCarEndpoints {
    private static int lastId;
    /** id to fuel record; fields by the names the app sends, plus "username". */
    private static final Map<Integer, Map<String, String>> oil = new LinkedHashMap<>();
    /** id to maintenance record, the same way. */
    private static final Map<Integer, Map<String, String>> repairs = new LinkedHashMap<>();

    static void register() {
        // driving, allmoney, oilmoney, addoiltime, username: a new record of that user.
        handle("/add_oil_using", p -> result(p.get("username") != null && !p.get("username").isEmpty()
                && put(oil, null, p, "username", "driving", "allmoney", "oilmoney", "addoiltime")));
        // pageno, username: all of the user's records with the figures worked out.
        handle("/get_oil_using", p -> {
            StringBuilder out = new StringBuilder();
            for (Map<String, String> r : mine(oil, p.get("username"))) {
                BigDecimal km = new BigDecimal(r.get("driving"));
                BigDecimal money = new BigDecimal(r.get("allmoney"));
                BigDecimal litres = money.divide(new BigDecimal(r.get("oilmoney")), 12, RoundingMode.HALF_EVEN);
                out.append("<oil>").append(elements("id", r.get("id"), "addoiltime", r.get("addoiltime"),
                        "driving", r.get("driving"), "allmoney", r.get("allmoney"), "oilmoney", r.get("oilmoney"),
                        "drivoil", cut(litres.multiply(BigDecimal.valueOf(100)).divide(km, 12, RoundingMode.HALF_EVEN)),
                        "oildriv", cut(km.divide(litres, 12, RoundingMode.HALF_EVEN)),
                        "drivmoney", cut(money.divide(km, 12, RoundingMode.HALF_EVEN)))).append("</oil>");
            }
            return xml(out.toString());
        });
        // driving, allmoney, oilmoney, addoiltime, id: that record changed.
        handle("/update_oil_using", p -> result(put(oil, p.get("id"), p, "driving", "allmoney", "oilmoney", "addoiltime")));
        // id: that record gone.
        handle("/del_oil_using", p -> result(remove(oil, p.get("id"))));

        // pageno, username: all of the user's maintenance records.
        handle("/get_maintain_record", p -> {
            StringBuilder out = new StringBuilder();
            for (Map<String, String> r : mine(repairs, p.get("username"))) {
                out.append("<repair>").append(elements("id", r.get("id"), "repairtime", r.get("repairtime"),
                        "driving", r.get("driving"), "repairmoney", r.get("repairmoney"),
                        "repaircont", r.get("repaircont"), "repairbusiness", r.get("repairbusiness"))).append("</repair>");
            }
            return xml(out.toString());
        });
        // driving, repairmoney, repairtime, repairbusiness, repaircont, username: a new record.
        handle("/add_maintain_record", p -> result(p.get("username") != null && !p.get("username").isEmpty()
                && put(repairs, null, p, "username", "driving", "repairmoney", "repairtime", "repairbusiness", "repaircont")));
        // the same and id: that record of that user changed.
        handle("/update_maintain_record", p -> {
            Map<String, String> r = find(repairs, p.get("id"));
            boolean own = r != null && r.get("username").equals(p.get("username"));
            return result(own && put(repairs, p.get("id"), p, "driving", "repairmoney", "repairtime", "repairbusiness", "repaircont"));
        });
        // id: that record gone.
        handle("/del_maintain_record", p -> result(remove(repairs, p.get("id"))));
    }

    /** 2 decimals, cut as the app cuts its own results. */
    private static String cut(BigDecimal value) {
        return value.setScale(2, RoundingMode.DOWN).toPlainString();
    }

    /**
     * Stores the fields of p under a new id (id null) or over record id. Every field must be given;
     * fuel figures must be numbers above 0 and dates Y-M-D, which go back without zero padding.
     */
    private static synchronized boolean put(Map<Integer, Map<String, String>> store, String id,
            Map<String, String> p, String... fields) {
        Map<String, String> r = id == null ? new LinkedHashMap<>() : find(store, id);
        if (r == null) {
            return false;
        }
        Map<String, String> changed = new LinkedHashMap<>();
        for (String field : fields) {
            String value = p.get(field);
            if (value == null || value.trim().isEmpty()) {
                return false;
            }
            value = value.trim();
            if (field.endsWith("time")) {
                if (!value.matches("\\d{1,4}-\\d{1,2}-\\d{1,2}")) {
                    return false;
                }
                String[] ymd = value.split("-");
                value = Integer.parseInt(ymd[0]) + "-" + Integer.parseInt(ymd[1]) + "-" + Integer.parseInt(ymd[2]);
            } else if (store == oil && !field.equals("username")) {
                try {
                    if (new BigDecimal(value).signum() <= 0) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            changed.put(field, value);
        }
        r.putAll(changed);
        if (id == null) {
            int newId = ++lastId;
            r.put("id", String.valueOf(newId));
            store.put(newId, r);
        }
        return true;
    }

    private static synchronized Map<String, String> find(Map<Integer, Map<String, String>> store, String id) {
        try {
            return id == null ? null : store.get(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static synchronized boolean remove(Map<Integer, Map<String, String>> store, String id) {
        Map<String, String> r = find(store, id);
        return r != null && store.remove(Integer.parseInt(r.get("id"))) != null;
    }

    private static synchronized List<Map<String, String>> mine(Map<Integer, Map<String, String>> store,
            String user) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : store.values()) {
            if (r.get("username").equals(user)) {
                out.add(new LinkedHashMap<>(r));
            }
        }
        return out;
    }
}
