package com.example.nexttrain

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a phone would, for a person to look at: not part of the test run (README's
 * start command). It does the host's part only: keeps the device offline (the map asks no tile
 * server), puts the saved data file (`-Dnexttrain.data`) in place, launches MainActivity, adds one widget to the home screen and fills its list from the
 * app's list service, then prints the texts of both and writes target/launch-*.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class Launch : ScreenTest() {
    @Test
    fun start() {
        offline()
        System.getProperty("nexttrain.data")?.takeIf { it.isNotBlank() }?.let {
            File(it).copyTo(File(appContext.filesDir, "nexttrain.json"), overwrite = true)
        }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
            .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
        println("== 画面\n" + texts.joinToString("\n"))
        scenario.onActivity { save(it.window.decorView, "launch-screen.png") }

        val widgets = shadowOf(AppWidgetManager.getInstance(appContext))
        val widget = widgets.getViewFor(widgets.createWidget(NextTrainWidget::class.java, R.layout.widget_next_train))
        val factory = Robolectric.setupService(WidgetListService::class.java).onGetViewFactory(Intent())
        factory.onDataSetChanged()
        widget.findViewById<ListView>(R.id.widget_list)!!.adapter = object : BaseAdapter() {
            override fun getCount() = factory.count
            override fun getItem(position: Int) = position
            override fun getItemId(position: Int) = position.toLong()
            override fun getView(position: Int, convertView: View?, parent: ViewGroup) =
                factory.getViewAt(position).apply(appContext, parent)
        }
        val frame = FrameLayout(appContext).apply { addView(widget) }
        frame.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY))
        frame.layout(0, 0, 640, 720)
        println("== ウィジェット\n" + texts(frame).joinToString("\n"))
        save(frame, "launch-widget.png")
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString()).filter { it.isNotEmpty() && v.visibility == View.VISIBLE }
        is ViewGroup -> if (v.visibility != View.VISIBLE) emptyList() else (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun save(v: View, name: String) {
        val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bitmap))
        File("target", name).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== ${File("target", name).absolutePath}")
    }
}
