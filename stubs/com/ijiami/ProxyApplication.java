// Stand-in for the ijiami hardening shell (com.ijiami.ProxyApplication): an unhardened build has no shell to start
package com.ijiami;

import android.app.Application;

public class ProxyApplication {
    public void initGame(Application application) {
    }
}
