package server;

/** The Traffic area's endpoints of the stand-in server (see CarAidServer). */
class TrafficEndpoints {
    static void register() {
    }
}
