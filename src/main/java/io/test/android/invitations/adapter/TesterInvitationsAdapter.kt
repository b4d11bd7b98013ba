/*
 * Shows tester invitations in a RecyclerView, one row per invitation. Each row holds an
 * id-and-title line, details, customer, an optional active marker, a logo or category icon, device
 * category icons and a progress bar. onBindViewHolder reads the invitation at the position and
 * fills the row through the helper methods, looking each view up on itemView. The invitations list
 * and activeInvitationId change through the three public methods at the end, and each change
 * rebinds every row with notifyDataSetChanged.
 */
package io.test.android.invitations.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.squareup.picasso.Picasso

import io.test.android.R
import io.test.android.data.model.TesterInvitation

import java.util.Locale

class TesterInvitationsAdapter(
    val invitations: ArrayList<TesterInvitation>,
    val context: Context,
    val clickListener: ((TesterInvitation) -> Unit)
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var isLoading: Boolean = false
    var activeInvitationId: Int? = null

    override fun getItemCount(): Int {
        return invitations.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.list_item_inivtation, parent, false)
        return TesterInvitationsViewHolder(view)
    }

    /**
     * The click listener is replaced on every bind, so a recycled row reports the invitation it
     * shows now and not one it showed earlier.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val invitation = invitations[position]
        holder.itemView.setOnClickListener {
            clickListener(invitation)
        }

        with(holder.itemView.findViewById<TextView>(R.id.title)) {
            // A null testCycle puts the literal text null after the id, e.g. "#42: null".
            setText("#${invitation.id}: ${invitation.testCycle?.title}")
        }

        with(holder.itemView.findViewById<TextView>(R.id.type)) {
            setText(invitation.getDetails())
        }

        with(holder.itemView.findViewById<TextView>(R.id.customer)) {
            setText(invitation.testCycle?.companyName)
        }

        // Only the row whose id equals activeInvitationId shows the status view; GONE takes it out
        // of the layout so it leaves no empty space.
        if (activeInvitationId == invitation.id) {
            with(holder.itemView.findViewById<TextView>(R.id.status)) {
                visibility = View.VISIBLE
            }
        } else {
            with(holder.itemView.findViewById<TextView>(R.id.status)) {
                visibility = View.GONE
            }
        }

        displayLogo(invitation, holder)
        displayDeviceIcons(invitation, holder)

        setProgress(invitation, holder)
    }

    private fun setProgress(invitation: TesterInvitation, holder: RecyclerView.ViewHolder) {
        // The tint is set on every bind, but max and progress are written only when getProgress
        // returns a pair, with first as the maximum and second as the current value, e.g. (10, 3)
        // fills three tenths.
        with(holder.itemView.findViewById<ProgressBar>(R.id.progress)) {
            progressTintList = ColorStateList.valueOf(ContextCompat.getColor(this@TesterInvitationsAdapter.context, R.color.colorPrimary))
        }

        val progress = invitation.getProgress()

        if (progress != null) {
            with(holder.itemView.findViewById<ProgressBar>(R.id.progress)) {
                max = progress.first
                setProgress(progress.second)
            }
        }
    }

    private fun displayLogo(invitation: TesterInvitation, holder: RecyclerView.ViewHolder) {
        val logoUrl = invitation.testCycle?.logo

        // Cancelling the Picasso request stops an earlier logo load for this recycled view from
        // replacing the category icon later.
        if (logoUrl.isNullOrEmpty()) {
            with(holder.itemView.findViewById<AppCompatImageView>(R.id.icon)) {
                Picasso.get().cancelRequest(this)
                imageTintList = ColorStateList.valueOf( ContextCompat.getColor(this@TesterInvitationsAdapter.context, R.color.Gray))
                setImageDrawable(getDrawable(this@TesterInvitationsAdapter.context, invitation.testCycle?.categoryIconName))
            }
        } else {
            with(holder.itemView.findViewById<AppCompatImageView>(R.id.icon)) {
                // Clearing the tint lets the downloaded logo keep its own colors, because the
                // other branch sets gray.
                imageTintList = null
                val resizeTo = 120
                Picasso.get().load(logoUrl).resize(resizeTo, resizeTo).centerInside().into(this)
            }
        }
    }

    private fun displayDeviceIcons(invitation: TesterInvitation, holder: RecyclerView.ViewHolder) {
        with(holder.itemView.findViewById<LinearLayout>(R.id.devices)) {
            // Old icons are removed first because a recycled row still holds the icons of the
            // invitation it showed before.
            removeAllViews()
        }

        // The set keeps one icon per category key, so several devices of one category show a
        // single icon; HashSet gives no fixed order, so the icon order may vary.
        val deviceNames = hashSetOf<String>()

        invitation.requested_devices?.forEach {
            val key = it.requirement?.category?.key

            if (key != null) {
                deviceNames.add(key)
            }
        }

        deviceNames.forEach {
            val image = AppCompatImageView(context)
            val size = context.resources.getDimensionPixelSize(R.dimen.icon_size_small)
            image.layoutParams = LinearLayout.LayoutParams(size, size).apply {
                marginEnd = context.resources.getDimensionPixelSize(R.dimen.space_small)
            }
            image.scaleType = ImageView.ScaleType.CENTER_INSIDE
            image.imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.Gray))
            // e.g. key "Smart-Phone" gives "ic_Smart-Phone", which getDrawable turns into the
            // resource name "ic_Smart_Phone".
            val drawable = getDrawable(context, "ic_$it")
            image.setImageDrawable(drawable)

            holder.itemView.findViewById<LinearLayout>(R.id.devices).addView(image)
        }
    }

    fun clearInvitations() {
        invitations.clear()
        notifyDataSetChanged()
    }

    fun updateActiveStatus(id: Int?) {
        activeInvitationId = id
        notifyDataSetChanged()
    }

    fun addTesterInvitations(testerInvitations: List<TesterInvitation>) {
        // An empty batch skips the rebind.
        if (testerInvitations.isNotEmpty()) {
            invitations.addAll(testerInvitations)
            notifyDataSetChanged()
        }
    }
}

// Looks up a drawable resource by name ("-" becomes "_", first letter lower-cased); null if none is found.
fun getDrawable(context: Context, name: String?): Drawable? {
    val resources = context.resources
    // getIdentifier returns 0 when no drawable has that name; e.g. "Smart-Phone" is looked up as
    // "smart_Phone".
    val id = resources.getIdentifier(name?.replace("-", "_")?.decapitalize(Locale.ROOT), "drawable", context.packageName)
    // An id of 0 makes getDrawable throw, and the catch turns a missing icon into null instead of
    // a crash during bind.
    return try {
        ActivityCompat.getDrawable(context, id)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
