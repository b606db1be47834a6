/*
 * Click callback that marks one departure, with its list index, as the one under edit.
 */
package com.example.nexttrain

import androidx.compose.runtime.MutableState

internal class EditDepartureClick(
    private val index: Int,
    private val departure: Departure,
    private val editing: MutableState<Pair<Int, Departure>?>
) : () -> Unit {
    override fun invoke() {
        editing.value = index to departure
    }
}
