// Stand-in for Google Play services' Task: the stand-in Remote Config does its work at once, so a
// Task is already complete and hands itself to each listener as it is added.
package com.google.android.gms.tasks

class Task(val isSuccessful: Boolean) {

    fun addOnCompleteListener(listener: (Task) -> Unit): Task {
        // Runs the listener at once on the caller's thread, unlike Play services, which schedules
        // listeners on the main thread.
        listener(this)
        return this
    }
}
