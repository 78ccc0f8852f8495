/* Stand-in for org.videolan.libvlc.util.VLCVideoLayout (native LibVLC, not loadable on a JVM): an empty frame for the video. */
package org.videolan.libvlc.util

import android.content.Context
import android.widget.FrameLayout

class VLCVideoLayout(context: Context) : FrameLayout(context)
