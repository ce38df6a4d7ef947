// Stand-in for the Remote Config SDK's Kotlin extension: a FirebaseRemoteConfig on the running
// application's context.
package com.google.firebase.remoteconfig.ktx

import android.app.ActivityThread
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Builds a new instance on each access, unlike the SDK's extension, which returns the shared
 * default instance.
 */
val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = FirebaseRemoteConfig(ActivityThread.currentApplication())
