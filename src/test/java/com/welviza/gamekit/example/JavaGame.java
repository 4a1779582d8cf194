/*
 * Shows GameKit being driven from Java through its Java-facing wrappers, with the results printed
 * to standard output. listen wraps the kit's background events in BackgroundEventsProxy and
 * registers two lambdas: one for player switches and one for share results. fetchGameRoleList
 * passes the bridge's role-list promise to PromiseUtil.convertCallback with an anonymous callback,
 * whose success, failure and eventually hooks each print a line. Kotlin objects are reached from
 * Java through their INSTANCE field. The private constructor leaves only the static entry points.
 */
package com.welviza.gamekit.example;

import com.welviza.gamekit.android.FutureFusionGameKit;
import com.welviza.gamekit.android.converjava.BackgroundEventsProxy;
import com.welviza.gamekit.android.converjava.FutureFusionGameKitCallback;
import com.welviza.gamekit.android.converjava.PromiseUtil;
import com.welviza.gamekit.android.utils.GameKitBridge;
import com.welviza.gamekit.entities.GameRole;

import java.util.List;

/**
 * A game written in Java, through GameKit's Java-facing proxies (console:
 * {@code com.welviza.gamekit.example.JavaGame.listen}, {@code com.welviza.gamekit.example.JavaGame.fetchGameRoleList}).
 */
public final class JavaGame {
    private JavaGame() {
    }

    /** Listens to player switches (a login to another account) and share results. */
    public static void listen() {
        BackgroundEventsProxy proxy = new BackgroundEventsProxy(FutureFusionGameKit.getBackgroundEvents());
        // Prints both player ids, so a switch from player A to player B reads "A -> B".
        proxy.addPlayerSwitchedListener(e -> System.out.println("[java listener] player switched "
                + e.getOldPlayer().getPlayerId() + " -> " + e.getNewPlayer().getPlayerId()));
        // The share result is turned into text by the Kotlin object ExampleGame rather than
        // formatted here.
        proxy.addShareResultListener(e -> System.out.println("[java listener] share finished " + ExampleGame.INSTANCE.text(e)));
    }

    /** The player's roles through a converted promise. */
    public static void fetchGameRoleList() {
        PromiseUtil.INSTANCE.convertCallback(GameKitBridge.INSTANCE.fetchGameRoleList(), new FutureFusionGameKitCallback<List<GameRole>>() {
            @Override
            public void onSuccess(List<GameRole> value) {
                System.out.println("[java callback] onSuccess " + value.size() + " role(s)");
            }

            @Override
            public void onFailure(Throwable reason) {
                System.out.println("[java callback] onFailure " + reason.getMessage());
            }

            // eventually is a third hook beside success and failure, and here it only prints.
            @Override
            public void eventually() {
                System.out.println("[java callback] eventually");
            }
        });
    }
}
