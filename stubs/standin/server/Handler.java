// Stand-in for the SDK backends: one handler of the stand-in server (a route's answer).
package standin.server;

/** Computes the answer of one route from the request and the server's store. */
@FunctionalInterface
public interface Handler {
    Response handle(Request request) throws Exception;
}
