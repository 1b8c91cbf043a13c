package server;

/** The Privilege area's endpoints of the stand-in server (see CarAidServer). */
class PrivilegeEndpoints {
    static void register() {
    }
}
