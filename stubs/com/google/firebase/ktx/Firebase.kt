// Stand-in for the Firebase SDK's entry point, which no registry here serves: the object that its
// extensions, such as Firebase.remoteConfig, hang on.
package com.google.firebase.ktx

object Firebase
