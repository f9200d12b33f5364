/*
 * Gives operators two ways to leave the current screen: recreate the activity, or go to the home
 * launcher.
 */
package com.bribetec.kiosk

import android.app.Activity
import android.content.Intent

internal object OperatorActions {
  fun restart(activity: Activity) = activity.recreate()

  /**
   * Home is started in a new task before the kiosk task is finished and removed.
   */
  fun exit(activity: Activity) {
    activity.startActivity(
      Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
    )
    activity.finishAndRemoveTask()
  }
}
