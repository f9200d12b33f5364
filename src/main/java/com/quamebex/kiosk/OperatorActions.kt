/*
 * Operator controls that either rebuild the current activity or go to the home screen and close
 * this task.
 */
package com.quamebex.kiosk

import android.app.Activity
import android.content.Intent

object OperatorActions {
    fun restart(activity: Activity) = activity.recreate()
    fun exit(activity: Activity) {
        activity.startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        activity.finishAndRemoveTask()
    }
}
