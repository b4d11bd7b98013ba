// Stand-in for CarouselView's ImageListener (com.synnapps.carouselview), which no registry serves: only the members this app calls.
package com.synnapps.carouselview

import android.widget.ImageView

interface ImageListener {
    fun setImageForPosition(position: Int, imageView: ImageView)
}
