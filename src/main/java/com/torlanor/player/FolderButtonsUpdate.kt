/*
 * Bundles a MainActivity, a boolean holder, two object holders and three buttons into a
 * no-argument callback that calls MainActivity.updateFolderButtons.
 */
package com.torlanor.player

import android.widget.Button
import kotlin.jvm.internal.Ref

/**
 * The Ref holders are stored by reference, so any change made through them is seen by every other
 * holder of the same Ref.
 */
class FolderButtonsUpdate(@JvmField val activity: MainActivity, @JvmField val changed: Ref.BooleanRef, @JvmField val selected: Ref.ObjectRef<*>, @JvmField val up: Button, @JvmField val down: Button, @JvmField val hide: Button, @JvmField val ordered: Ref.ObjectRef<*>) : Function0<Unit> {
    override fun invoke() = MainActivity.updateFolderButtons(activity, changed, selected, up, down, hide, ordered)
}
