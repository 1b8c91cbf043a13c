/*
 * Stands in for the backend's account service: login, register, sign-out and password change,
 * over the users and sessions that CarAidServer keeps in memory.
 */
package server;

import static server.CarAidServer.codeResult;
import static server.CarAidServer.handle;
import static server.CarAidServer.newToken;
import static server.CarAidServer.sessions;
import static server.CarAidServer.users;

/** Login, register, sign-out and password change of the stand-in server (see CarAidServer). */
class AccountEndpoints {
    static void register() {
        // username, userpsd: code 1 and a new session token, or code 0.
        handle("/login", p -> {
            String name = p.get("username");
            String password = users.get(name == null ? "" : name);
            if (password == null || !password.equals(p.get("userpsd"))) {
                return codeResult(0, "用户名或密码错误");
            }
            return codeResult(1, session(name));
        });
        // username, userpsd: a new user, logged in; a taken or empty name gives code 0.
        handle("/register", p -> {
            String name = p.get("username");
            String password = p.get("userpsd");
            if (name == null || name.isEmpty() || password == null || password.isEmpty()
                    || users.putIfAbsent(name, password) != null) {
                return codeResult(0, "用户名已存在");
            }
            return codeResult(1, session(name));
        });
        // sionid: ends that session, if any; signing out always succeeds.
        handle("/signout", p -> {
            String token = p.get("sionid");
            if (token != null) {
                sessions.remove(token);
            }
            return codeResult(1, "");
        });
        // username, oldword, newword: the old password must match.
        handle("/update_password", p -> {
            String name = p.get("username");
            String newword = p.get("newword");
            if (name == null || !users.containsKey(name)) {
                return codeResult(0, "用户不存在");
            }
            if (newword == null || newword.isEmpty()) {
                return codeResult(0, "新密码不能为空");
            }
            if (!users.replace(name, p.get("oldword") == null ? "" : p.get("oldword"), newword)) {
                return codeResult(0, "原密码错误");
            }
            return codeResult(1, "密码修改成功");
        });
    }

    private static String session(String name) {
        String token = newToken();
        sessions.put(token, name);
        return token;
    }
}
