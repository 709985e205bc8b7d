// Stands in for Firebase Remote Config's FirebaseRemoteConfigInfo (firebase-config, not served).
package com.google.firebase.remoteconfig;

/**
 * Only the status is declared; Firebase's info also gives the fetch time and config settings.
 */
public interface FirebaseRemoteConfigInfo {
    /** One of FirebaseRemoteConfig.LAST_FETCH_STATUS_*. */
    int getLastFetchStatus();
}
