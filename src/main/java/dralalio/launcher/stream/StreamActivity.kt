/*
 * Shows the stream as a vertical RecyclerView built in code, without a layout file, using the
 * adapter that the activity's StreamModel supplies.
 */
package dralalio.launcher.stream

import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The stream of posts: a list of the posts that its [StreamModel] loads.
 */
class StreamActivity : AppCompatActivity() {
    /**
     * viewModels keeps the model across configuration changes, so a recreated activity gets the
     * same model.
     */
    private val model by viewModels<StreamModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = RecyclerView(this)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = model.getAdapter()
        setContentView(list)
    }
}
