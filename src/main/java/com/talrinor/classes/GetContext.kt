/*
 * Each construction overwrites one shared static field with the given activity.
 */
package com.talrinor.classes

import androidx.fragment.app.FragmentActivity

class GetContext(appContext: FragmentActivity) {

    companion object {
        var context: FragmentActivity? = null
    }

    init {
        context = appContext
    }
}
