// Stand-in for Firebase Instance ID (FirebaseInstanceId): a registration token that stays the same for the process unless a run or test sets it
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

    /** The instance id and registration token handed out; a run or test may set them. */
    public static volatile String id = UUID.randomUUID().toString().replace("-", "").substring(0, 22);
    public static volatile String token = id + ":" + UUID.randomUUID().toString().replace("-", "");

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String currentId = id;
        final String currentToken = token;
        return Tasks.forResult(new InstanceIdResult() {
            @Override
            public String getId() {
                return currentId;
            }

            @Override
            public String getToken() {
                return currentToken;
            }
        });
    }
}
