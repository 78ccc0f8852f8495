/*
 * Bundles a MainActivity, a boolean holder, two object holders and three buttons into a
 * no-argument callback that calls MainActivity.lambda92.
 */
package com.torlanor.player

import android.widget.Button
import kotlin.jvm.internal.Ref

/**
 * The Ref holders are stored by reference, so any change made through them is seen by every other
 * holder of the same Ref.
 */
class MainActivityLambda92(@JvmField val activity: MainActivity, @JvmField val flag: Ref.BooleanRef, @JvmField val firstRef: Ref.ObjectRef<*>, @JvmField val firstButton: Button, @JvmField val secondButton: Button, @JvmField val thirdButton: Button, @JvmField val secondRef: Ref.ObjectRef<*>) : Function0<Unit> {
    override fun invoke() = MainActivity.lambda92(this.activity, this.flag, this.firstRef, this.firstButton, this.secondButton, this.thirdButton, this.secondRef)
}
