/*
 * Checks that Repo.read turns an unparsable data file into empty AppData, and that the next write
 * still succeeds while the unreadable text is kept in nexttrain.json.bad.
 */
package com.example.nexttrain

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepoTest {
    @Test
    fun unreadableFileGivesEmptyDataAndIsKept() {
        val f = File(appContext.filesDir, "nexttrain.json")
        f.writeText("{ not json")
        assertEquals(AppData(), Repo.read(appContext))
        Repo.write(appContext, AppData(stations = listOf(Station("x", "X"))))
        assertEquals("X", Repo.read(appContext).stations.single().name)
        assertEquals("{ not json", File(f.parentFile, "nexttrain.json.bad").readText())
    }
}
