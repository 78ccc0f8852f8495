/* Stand-in for androidx.media3.common.text (not served here): subtitle cues, which the stand-in engine never produces. */
package androidx.media3.common.text

class Cue(val text: CharSequence?)

class CueGroup(val cues: List<Cue>)
