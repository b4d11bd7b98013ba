// Stand-in for nabinbhandari's Android permissions library (com.nabinbhandari.android.permissions), which no registry
// serves: only the members this app calls. Missing permissions are asked for through a headless fragment of the
// calling activity, which receives the answer; only a full grant reaches the handler.
package com.nabinbhandari.android.permissions

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

object Permissions {

    class Options

    /** Calls [handler]'s onGranted when all [permissions] are held, asking for the missing ones first. */
    @JvmStatic
    fun check(
        context: Context,
        permissions: Array<String>,
        rationale: String?,
        options: Options?,
        handler: PermissionHandler
    ) {
        // The rationale and options are ignored here, whereas the library can show the rationale
        // to the user.
        val missing = permissions.filter {
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }
        if (missing.isEmpty()) {
            handler.onGranted()
            return
        }
        val request = PermissionRequestFragment()
        request.handler = handler
        val fragmentManager = (context as FragmentActivity).supportFragmentManager
        fragmentManager.beginTransaction().add(request, PermissionRequestFragment.TAG).commitNow()
        request.requestPermissions(missing.toTypedArray(), PermissionRequestFragment.REQUEST_CODE)
    }
}

/** Asks for the permissions and hands the answer to the handler, then removes itself. */
class PermissionRequestFragment : Fragment() {
    internal var handler: PermissionHandler? = null

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) return
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            handler?.onGranted()
        }
    }

    companion object {
        const val TAG = "com.nabinbhandari.android.permissions"
        const val REQUEST_CODE = 6739
    }
}
