/*
 * Click callback that deletes the departure at a fixed index from the timetable stored under
 * stationId and id.
 */
package com.example.nexttrain

import android.content.Context

internal class RemoveDepartureClick(
    private val index: Int,
    private val context: Context,
    private val stationId: String,
    private val id: String
) : () -> Unit {
    override fun invoke() {
        mutateTimetable(context, stationId, id, RemoveDepartureTransform(index))
    }
}
