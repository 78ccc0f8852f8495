/*
 * Maps a width in dp, and whether the device is a TV, to grid column or row counts.
 */
package com.torlanor.player

object UiBreakpoints {
    fun folderColumns(widthDp:Int,tv:Boolean):Int=if(tv)if(widthDp>=1000)7 else 6 else when{widthDp<350->2;widthDp<600->3;widthDp<900->4;else->5}
    fun homeColumns(widthDp:Int,tv:Boolean):Int=if(tv)4 else when{widthDp<600->2;widthDp<900->3;else->4}
    fun playerRows(widthDp:Int):Int=if(widthDp<640)2 else 1
}
