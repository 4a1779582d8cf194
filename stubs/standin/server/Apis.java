// Stand-in for the SDK backends: the one place that registers the stand-in server's handler classes.
package standin.server;

/** Each handler class registers its routes here: adding one is a one-line change. */
final class Apis {
    private Apis() {
    }

    static void registerAll(StandInServer server) {
        new GameKitApi().register(server);
        new JavaSdkApi().register(server);
    }
}
