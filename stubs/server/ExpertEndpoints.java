package server;

/** The Expert area's endpoints of the stand-in server (see CarAidServer). */
class ExpertEndpoints {
    static void register() {
    }
}
