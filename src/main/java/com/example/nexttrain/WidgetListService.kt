package com.example.nexttrain

import android.content.Intent
import android.widget.RemoteViewsService

/** Hands the widget's list its rows through [TimetableFactory]. */
class WidgetListService : RemoteViewsService() {
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = TimetableFactory(applicationContext)
}
