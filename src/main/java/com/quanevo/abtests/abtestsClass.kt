/*
 * Reads Remote Config strings and prepares them at startup: initClass sets local defaults,
 * activates values fetched on an earlier run, then fetches new ones and calls onComplete whether
 * the fetch succeeded or not.
 */
package com.quanevo.abtests

import android.util.Log
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig

class abtestsClass {

    companion object staticFields {
        val TAG = staticFields::class.java.simpleName

        @JvmStatic
        fun getValue(_key: String): String {
            return Firebase.remoteConfig.getString(_key)
        }

        fun initClass (onComplete: () -> Unit) {
            val remoteConfig = Firebase.remoteConfig

            remoteConfig.setDefaultsAsync(R.xml.abtests_defaults)
            remoteConfig.activate()
                    .addOnCompleteListener {
                        Log.d(TAG, "remote config activated")
                        // Fetched values stay inactive until the next activate(), so they take
                        // effect on a later initClass call.
                        remoteConfig.fetch().addOnCompleteListener {
                            Log.d(TAG, "remote config fetch ")
                            if (it.isSuccessful) Log.d(TAG, "complete")
                            else Log.d(TAG, "failed")
                            onComplete()
                    }
            }

        }
    }

}
