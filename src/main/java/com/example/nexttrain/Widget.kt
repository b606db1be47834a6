/*
 * Holds string constants used as intent action names and one extra key for building or matching
 * intents.
 */
package com.example.nexttrain

/**
 * Widget broadcast actions and extras.
 */
const val ACTION_REFRESH = "com.example.nexttrain.ACTION_REFRESH"
const val ACTION_TICK = "com.example.nexttrain.ACTION_TICK"
const val ACTION_NOW = "com.example.nexttrain.ACTION_NOW"
const val EXTRA_WIDGET_ID = "widget_id"
