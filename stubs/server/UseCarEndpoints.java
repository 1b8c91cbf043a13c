package server;

/** The UseCar area's endpoints of the stand-in server (see CarAidServer). */
class UseCarEndpoints {
    static void register() {
    }
}
