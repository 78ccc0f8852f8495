/* Stand-in for androidx.media3.ui.SubtitleView (not served here): shows the text of the cues it is given. */
package androidx.media3.ui

import android.content.Context
import android.widget.TextView
import androidx.media3.common.text.Cue

class SubtitleView(context: Context) : TextView(context) {
    fun setCues(cues: List<Cue>) { text = cues.joinToString("\n") { it.text ?: "" } }
}
