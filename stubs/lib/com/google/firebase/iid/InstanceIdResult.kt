// Stand-in for Firebase Instance ID's InstanceIdResult (com.google.firebase.iid, firebase-iid): only the members this app calls.
package com.google.firebase.iid

class InstanceIdResult(val token: String)
