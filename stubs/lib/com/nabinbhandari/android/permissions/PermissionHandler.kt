// Stand-in for nabinbhandari's PermissionHandler (com.nabinbhandari.android.permissions), which no registry serves:
// only the members this app calls.
package com.nabinbhandari.android.permissions

abstract class PermissionHandler {
    /** Called when every permission asked for is granted. */
    abstract fun onGranted()
}
