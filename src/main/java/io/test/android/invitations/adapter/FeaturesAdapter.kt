/*
 * Shows test features as expandable rows with a title, optional where-to-find and description
 * sections, and a row of tinted bug type icons. The inner view holder finds its child views once
 * and refills them in bind whenever RecyclerView reuses it for a position. Tapping a row toggles
 * its collapsed section and arrow, and opening it reports the feature id to the
 * FeatureCollapsedListener given to the adapter. The list is only read by position here, so
 * whoever edits it must notify the adapter.
 */
package io.test.android.invitations.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.RecyclerView
import io.test.android.R
import io.test.android.data.model.TestFeature
import io.test.android.getBugTypeIcon

class FeaturesAdapter(
    private val features: ArrayList<TestFeature>,
    val context: Context,
    val listener: FeatureCollapsedListener
) : RecyclerView.Adapter<FeaturesAdapter.FeaturesViewHolder>() {

    interface FeatureCollapsedListener {
        fun onFeatureCollapsed(isCollapsed: Boolean, featureId: String)
    }

    /**
     * Inner so that bind and the icon code can use the adapter's context and listener directly.
     */
    inner class FeaturesViewHolder(inflater: LayoutInflater, parent: ViewGroup) :
        RecyclerView.ViewHolder(inflater.inflate(R.layout.list_item_feature, parent, false)) {
        private var name: AppCompatTextView? = null
        private var location: AppCompatTextView? = null
        private var locationTitle: AppCompatTextView? = null
        private var description: AppCompatTextView? = null
        private var descriptionTitle: AppCompatTextView? = null
        private var icons: LinearLayout? = null
        var collapseIcon: AppCompatImageView? = null
        var collapsedView: LinearLayoutCompat? = null

        init {
            name = itemView.findViewById(R.id.name)
            location = itemView.findViewById(R.id.location)
            locationTitle = itemView.findViewById(R.id.location_title)
            description = itemView.findViewById(R.id.description)
            descriptionTitle = itemView.findViewById(R.id.description_title)
            icons = itemView.findViewById(R.id.icons)
            collapseIcon = itemView.findViewById(R.id.collapse_feature)
            collapsedView = itemView.findViewById(R.id.collapsed_view)
        }

        fun bind(feature: TestFeature) {
            name?.text = feature.title
            // Each value and its title are hidden together for null or empty text and shown again
            // otherwise, because a reused holder keeps the visibility set for an earlier feature.
            if (feature.howToFind.isNullOrEmpty()) {
                location?.visibility = View.GONE
                locationTitle?.visibility = View.GONE
            } else {
                location?.visibility = View.VISIBLE
                locationTitle?.visibility = View.VISIBLE
                location?.text = feature.howToFind
            }
            if (feature.description.isNullOrEmpty()) {
                description?.visibility = View.GONE
                descriptionTitle?.visibility = View.GONE
            } else {
                description?.visibility = View.VISIBLE
                descriptionTitle?.visibility = View.VISIBLE
                description?.text = feature.description
            }
            displayBugTypeIcons(feature)

            // Set again on each bind so the lambda holds the feature now shown in this holder, not
            // one from an earlier position.
            itemView.setOnClickListener {
                // Visible means open: a tap hides the section and shows the down arrow, otherwise
                // it opens it with the up arrow and tells the listener, which hears nothing when a
                // row closes.
                if (collapsedView?.visibility == View.VISIBLE) {
                    collapseIcon?.setImageResource(R.drawable.ic_arrow_down)
                    collapsedView?.visibility = View.GONE
                } else {
                    collapseIcon?.setImageResource(R.drawable.ic_arrow_up)
                    collapsedView?.visibility = View.VISIBLE
                    listener.onFeatureCollapsed(true, feature.id.toString())
                }
            }
        }

        /**
         * Get the selected bug type icons and tint,display the icons in UI.
         */
        private fun displayBugTypeIcons(feature: TestFeature) {
            // Clears icons from the feature last bound to this reused holder, or the row would
            // keep growing.
            icons?.removeAllViews()
            // The set drops repeats, so bug types [a, a, b] give two icons, in HashSet order
            // rather than list order.
            val bugTypes = HashSet<String>()
            feature.enabledBugTypes?.forEach {
                bugTypes.add(it)
            }
            for (bugType in bugTypes) {
                val icon = AppCompatImageView(context)
                val params = LinearLayout.LayoutParams(
                    context.resources.getDimensionPixelSize(R.dimen.icon_size_small),
                    context.resources.getDimensionPixelSize(R.dimen.icon_size_small)
                )
                params.marginEnd =
                    context.resources.getDimensionPixelSize(R.dimen.space_smaller)

                icon.layoutParams = params
                icon.scaleType = ImageView.ScaleType.CENTER_INSIDE

                // Color.parseColor throws IllegalArgumentException if the pair's second value is
                // not a color string it accepts; the first value names the drawable as ic_<first>.
                val iconFound = getBugTypeIcon(bugType)

                icon.imageTintList =
                    ColorStateList.valueOf(
                        Color.parseColor(iconFound.second)
                    )
                icon.setImageDrawable(getDrawable(context, "ic_${iconFound.first}"))
                icons?.addView(icon)
            }
        }
    }

    override fun getItemCount(): Int {
        return features.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FeaturesViewHolder {
        val inflater = LayoutInflater.from(context)
        return FeaturesViewHolder(inflater, parent);
    }

    override fun onBindViewHolder(holder: FeaturesViewHolder, position: Int) {
        val feature = features.get(position)
        holder.bind(feature)

    }
}
