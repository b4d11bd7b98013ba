package io.test.android.invitations.fragment

import androidx.lifecycle.Observer
import io.test.android.data.model.Option

/**
 * Observer that ignores the emitted options.
 */
internal object InvitationDetailsFragmentObserveDataClosure : Observer<List<Option>?> {

    /**
     * Does nothing with the value, whether it is null or not.
     */
    override fun onChanged(value: List<Option>?) {
    }
}
