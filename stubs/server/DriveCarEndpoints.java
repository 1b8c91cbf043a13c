package server;

/** The DriveCar area's endpoints of the stand-in server (see CarAidServer). */
class DriveCarEndpoints {
    static void register() {
    }
}
