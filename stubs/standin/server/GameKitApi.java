// Stand-in for the SDK backends: GameKit's backend (udp API, payment, event collector, web pages).
package standin.server;

/** GameKit's routes. */
public final class GameKitApi implements Api {
    @Override
    public void register(StandInServer server) {
    }
}
