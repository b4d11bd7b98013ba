// Stand-in for CarouselView's ImageClickListener (com.synnapps.carouselview), which no registry serves: only the members this app calls.
package com.synnapps.carouselview

fun interface ImageClickListener {
    fun onClick(position: Int)
}
