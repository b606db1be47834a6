package com.example.nexttrain

import android.content.Context
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

object Repo {
    private const val FILE_NAME = "nexttrain.json"

    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        prettyPrint = true
    }

    private val _state = MutableStateFlow<AppData?>(null)
    val state: StateFlow<AppData?> = _state.asStateFlow()

    private fun file(ctx: Context) = File(ctx.applicationContext.filesDir, FILE_NAME)

    @Synchronized
    fun read(ctx: Context): AppData {
        val f = file(ctx)
        // A missing or unparsable file yields an empty AppData. An unparsable file is moved aside to
        // nexttrain.json.bad so the next write does not erase it.
        val data = if (!f.exists()) AppData() else runCatching {
            json.decodeFromString<AppData>(f.readText())
        }.getOrElse { f.renameTo(File(f.parentFile, "$FILE_NAME.bad")); AppData() }
        _state.value = data
        return data
    }

    // 未読込のときだけ read() する
    fun ensureLoaded(ctx: Context) {
        if (_state.value == null) read(ctx)
    }

    @Synchronized
    fun write(ctx: Context, data: AppData) {
        runCatching {
            val f = file(ctx)
            // Writing to a temp file and then renaming keeps the old file whole if the write fails
            // partway.
            val tmp = File(f.parentFile, "$FILE_NAME.tmp")
            tmp.writeText(json.encodeToString(data))
            check(tmp.renameTo(f))
        }.onSuccess {
            // State is replaced only once the file holds the new data.
            _state.value = data
        }
    }

    fun update(ctx: Context, block: (AppData) -> AppData) {
        val cur = _state.value ?: read(ctx)
        val next = block(cur)
        write(ctx, next)
        // ウィジェットとアラームに即反映
        NextTrainWidget.refreshAll(ctx)       // ウィジェットを再描画
        AlarmScheduler.schedule(ctx)          // 次回のウィジェット更新時刻を再設定
        LocationScheduler.reschedule(ctx)
    }

    fun newId(): String = UUID.randomUUID().toString()
}
