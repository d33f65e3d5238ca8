// Plain stand-in of the sign-in services' SDK (com.mob), written for this project from the app's
// calls; not the SDK's code. There is no service here to tell of the privacy-policy answer.
package com.mob;

public class MobSDK {

    public static void submitPolicyGrantResult(boolean granted, Object callback) {
    }
}
