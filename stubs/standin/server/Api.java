// Stand-in for the SDK backends: a group of routes of the stand-in server (one per backend).
package standin.server;

/** A handler class: registers its routes (server.route(...)) and keeps its state in server.store(). */
public interface Api {
    void register(StandInServer server);
}
