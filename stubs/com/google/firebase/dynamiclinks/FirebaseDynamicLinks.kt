// Stand-in for Firebase Dynamic Links, which no registry serves in the form the app calls and whose
// service is shut down: a dynamic link is read from the launch intent itself, where it carries its
// deep link in its "link" query parameter.
package com.google.firebase.dynamiclinks

import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class PendingDynamicLinkData(val link: Uri?)

object FirebaseDynamicLinks {

    /**
     * A task of the pending link in the intent's data, or of null when the intent holds none.
     */
    fun getDynamicLink(intent: Intent): Task<PendingDynamicLinkData> {
        val deepLink = intent.data?.takeIf { it.isHierarchical }?.getQueryParameter("link")
        return Tasks.forResult(deepLink?.let { PendingDynamicLinkData(Uri.parse(it)) })
    }
}
