/*
 * Stands in for the backend's expert service: the questions users put to the experts (repair
 * and maintenance class 1, new-car buying class 3), their second-hand car evaluation requests,
 * and the lists of both that the account tab shows. Everything is kept in memory per user; no
 * expert answers here, so answers and evaluation results stay "null" (not yet given).
 */
package server;

import static server.CarAidServer.elements;
import static server.CarAidServer.handle;
import static server.CarAidServer.known;
import static server.CarAidServer.page;
import static server.CarAidServer.pageNo;
import static server.CarAidServer.result;
import static server.CarAidServer.xml;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The Expert area's endpoints of the stand-in server (see CarAidServer). */
class ExpertEndpoints {
    /** Rows a list page holds. */
    static final int PAGE_SIZE = 10;
    /** Characters of a question's content that make its title. */
    static final int TITLE_LENGTH = 20;
    /** The parameters an evaluation request must carry, in the form's order. */
    static final String[] EVALUATION_FIELDS = {"model", "carname", "buytime", "buymoney", "driving", "carcolor", "gearbox"};

    static final AtomicInteger ids = new AtomicInteger();
    /** Questions, oldest first: id, classid, username, title, content, addtime. */
    static final List<String[]> questions = new ArrayList<>();
    /** Evaluation requests, oldest first: id, username, addtime, then the EVALUATION_FIELDS. */
    static final List<String[]> evaluations = new ArrayList<>();

    static void register() {
        // classid, username, content: a question of that class; an unknown user or an empty
        // question is refused.
        handle("/add_expert_repair_questions", p -> {
            String user = p.get("username");
            String classid = p.get("classid");
            String content = p.get("content");
            if (!known(user) || empty(classid) || content == null || content.trim().isEmpty()) {
                return result(false);
            }
            synchronized (questions) {
                questions.add(new String[] {"" + ids.incrementAndGet(), classid, user, title(content), content, now()});
            }
            return result(true);
        });
        // model, carname, buytime, buymoney, driving, carcolor, gearbox, username: an evaluation
        // request; an unknown user or a missing field is refused.
        handle("/add_secondary_car_evalution", p -> {
            String user = p.get("username");
            if (!known(user)) {
                return result(false);
            }
            String[] row = new String[3 + EVALUATION_FIELDS.length];
            row[1] = user;
            row[2] = now();
            for (int i = 0; i < EVALUATION_FIELDS.length; i++) {
                row[3 + i] = p.get(EVALUATION_FIELDS[i]);
                if (empty(row[3 + i])) {
                    return result(false);
                }
            }
            synchronized (evaluations) {
                row[0] = "" + ids.incrementAndGet();
                evaluations.add(row);
            }
            return result(true);
        });
        // username, pageno, classid: that user's questions of that class, newest first, one page.
        handle("/get_maintain_questions", p -> {
            List<String[]> mine = new ArrayList<>();
            synchronized (questions) {
                for (String[] q : questions) {
                    if (q[2].equals(p.get("username")) && q[1].equals(p.get("classid"))) {
                        mine.add(0, q);
                    }
                }
            }
            StringBuilder body = new StringBuilder();
            for (String[] q : page(mine, pageNo(p.get("pageno")), PAGE_SIZE)) {
                body.append("<problem>").append(elements("id", q[0], "title", q[3], "Cont", q[4], "addtime", q[5],
                        "answer", "null", "answertime", "null", "answeruser", "")).append("</problem>");
            }
            return xml(body.toString());
        });
        // username, pageno: that user's evaluation requests, newest first, one page.
        handle("/get_secondary_car_evaluation_questions", p -> {
            List<String[]> mine = new ArrayList<>();
            synchronized (evaluations) {
                for (String[] e : evaluations) {
                    if (e[1].equals(p.get("username"))) {
                        mine.add(0, e);
                    }
                }
            }
            StringBuilder body = new StringBuilder();
            for (String[] e : page(mine, pageNo(p.get("pageno")), PAGE_SIZE)) {
                body.append("<car>").append(elements("id", e[0], "model", e[3], "carname", e[4], "buytime", e[5],
                        "buymoney", e[6], "driving", e[7], "carcolor", e[8], "gearbox", e[9], "addtime", e[2],
                        "Author", e[1], "cont", "", "address", "null", "service", "null", "usedmoney", "null",
                        "introduce", "null", "assesser", "null", "assesstime", "null")).append("</car>");
            }
            return xml(body.toString());
        });
    }

    static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    /** A question's list title: its first line, cut to TITLE_LENGTH characters. */
    static String title(String content) {
        String line = content.trim().split("\n", 2)[0].trim();
        return line.length() <= TITLE_LENGTH ? line : line.substring(0, TITLE_LENGTH) + "…";
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }
}
