// Stand-in for Matisse's MimeType (com.zhihu.matisse), which no registry serves: only the members this app calls.
package com.zhihu.matisse

import java.util.EnumSet

/**
 * Two wildcard types here; the library lists single formats such as image/jpeg.
 */
enum class MimeType(val mimeTypeName: String) {
    IMAGE("image/*"),
    VIDEO("video/*");

    companion object {
        @JvmStatic
        fun ofAll(): Set<MimeType> = EnumSet.allOf(MimeType::class.java)
    }
}
