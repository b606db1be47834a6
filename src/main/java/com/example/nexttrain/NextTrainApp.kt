package com.example.nexttrain

import android.app.Application
import androidx.work.Configuration

/** Gives WorkManager its configuration, so that it starts on first use. */
class NextTrainApp : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
