// Stand-in for com.google.firebase.iid.InstanceIdResult (firebase-iid, not served here): the result
// that carries the push registration token.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
