/*
 * Turns a view into a press-and-hold trigger: a touch, or a confirm key held for two seconds, runs
 * an action with haptic feedback, and accessibility offers the same action as a long click. Touch,
 * key, focus, detach and accessibility events all drive one shared state (down, fired, key) and
 * one delayed Runnable on the main looper. start always cancels first, so at most one timer is
 * pending.
 */
package com.torlanor.player

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityNodeInfo
import kotlin.math.abs

class TwoSecondHold private constructor(private val view: View){
    companion object{
        const val DURATION=2_000L
        fun bind(
            view:View,
            action:()->Unit,
            available:()->Boolean={true},
            label:()->String={'A'.toString()+"jouter ou retirer des favoris"},
            keys:(Int,KeyEvent)->Boolean={_,_->false}
        ){
            // Keeps one instance per view, so binding again, as with recycled rows, only swaps the
            // callbacks and does not wrap the focus listener a second time.
            val hold=(view.getTag(R.id.two_second_hold) as? TwoSecondHold)
                ?: TwoSecondHold(view).also{view.setTag(R.id.two_second_hold,it)}
            hold.action=action;hold.available=available;hold.label=label;hold.keys=keys
        }
    }
    private val handler=Handler(Looper.getMainLooper())
    private val slop=ViewConfiguration.get(view.context).scaledTouchSlop
    private var action:()->Unit={}
    private var available:()->Boolean={true}
    private var label:()->String={'F'.toString()+"avoris"}
    private var keys:(Int,KeyEvent)->Boolean={_,_->false}
    /**
     * Code of the confirm key being held, or -1 for a touch hold or no hold; focus loss cancels
     * only when it is set.
     */
    private var key=-1
    private var down=false
    /**
     * Returned by the handlers, so the release after a fired hold is consumed and does not also
     * click.
     */
    private var fired=false
    private var x=0f
    private var y=0f
    private val fire=Runnable{
        // Rechecked because the view may have been released, disabled or hidden during the two
        // seconds.
        if(down&&!fired&&eligible()){
            fired=true
            view.isPressed=false
            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            action()
        }
    }

    init{
        // Stops the platform's own long press from firing before the two seconds.
        view.isLongClickable=false
        view.setOnTouchListener{_,event->touch(event)}
        view.setOnKeyListener{_,code,event->key(code,event)}
        // The existing focus listener is kept and called after this one.
        val previous=view.onFocusChangeListener
        view.setOnFocusChangeListener { focused,has->
            if(!has&&key!=-1)cancel()
            previous?.onFocusChange(focused,has)
        }
        view.addOnAttachStateChangeListener(object:View.OnAttachStateChangeListener{
            override fun onViewAttachedToWindow(v:View){}
            override fun onViewDetachedFromWindow(v:View)=cancel()
        })
        view.accessibilityDelegate=object:View.AccessibilityDelegate(){
            override fun onInitializeAccessibilityNodeInfo(host:View,info:AccessibilityNodeInfo){
                super.onInitializeAccessibilityNodeInfo(host,info)
                // The long-click action is advertised only while available() holds.
                if(available())info.addAction(AccessibilityNodeInfo.AccessibilityAction(AccessibilityNodeInfo.ACTION_LONG_CLICK,label()))
            }
            override fun performAccessibilityAction(host:View,actionId:Int,args:Bundle?):Boolean{
                // Runs at once with no two-second wait.
                if(actionId==AccessibilityNodeInfo.ACTION_LONG_CLICK&&eligible()){cancel();fired=true;action();return true}
                return super.performAccessibilityAction(host,actionId,args)
            }
        }
    }

    private fun eligible()=view.isEnabled&&view.isAttachedToWindow&&view.isShown&&view.windowVisibility==View.VISIBLE&&available()

    /**
     * Passing false leaves the pressed state for the view's own click handling.
     */
    private fun cancel(clearPressed:Boolean=true){
        down=false;key=-1;handler.removeCallbacks(fire)
        if(clearPressed)view.isPressed=false
    }

    private fun start(){
        cancel();fired=false
        if(eligible()){down=true;handler.postDelayed(fire,DURATION)}
    }

    private fun touch(event:MotionEvent):Boolean=when(event.actionMasked){
        // Returns false after start, so the view still gets the gesture and can click on release.
        MotionEvent.ACTION_DOWN->{start();x=event.x;y=event.y;fired}
        // Moving past the touch slop, as in a scroll, drops the hold.
        MotionEvent.ACTION_MOVE->{if(abs(event.x-x)>slop||abs(event.y-y)>slop)cancel();fired}
        MotionEvent.ACTION_POINTER_DOWN,MotionEvent.ACTION_CANCEL->{cancel();fired}
        // Consumes the release only if the action fired, so a short tap stays a normal click.
        MotionEvent.ACTION_UP->{val resolved=fired;cancel(resolved);resolved}
        else->fired
    }

    private fun key(code:Int,event:KeyEvent):Boolean{
        // Other keys go to keys, whose default false leaves navigation to the system.
        if(code !in setOf(KeyEvent.KEYCODE_DPAD_CENTER,KeyEvent.KEYCODE_ENTER,KeyEvent.KEYCODE_NUMPAD_ENTER,KeyEvent.KEYCODE_BUTTON_A))
            return keys(code,event)
        return when(event.action){
            // Auto-repeat downs have repeatCount above 0 and do not restart the timer.
            KeyEvent.ACTION_DOWN->{if(event.repeatCount==0){start();key=code};fired}
            // A release of some other key is ignored unless the hold already fired.
            KeyEvent.ACTION_UP->{val resolved=fired;if(key==code||resolved)cancel(resolved);resolved}
            else->false
        }
    }
}
