/*
 * Serves one cached update APK read-only through a content provider, so another app such as the
 * package installer can open it. Every URI except update.apk under this package's ".updates"
 * authority fails with FileNotFoundException, and insert, delete and update always throw.
 */
package com.torlanor.player

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException

/** Diffuse un seul APK. */
class UpdateFileProvider:ContentProvider(){
    override fun onCreate()=true
    private fun file(uri:Uri):File{
        val same=uri.authority==context!!.packageName+".updates"
        if(!same||uri.path!="/update.apk")throw FileNotFoundException()
        return File(context!!.cacheDir,"torlanor-update.apk")
    }
    override fun getType(uri:Uri):String{file(uri);return "application/vnd.android.package-archive"}
    override fun openFile(uri:Uri,mode:String):ParcelFileDescriptor?{
        // Any mode except exactly "r", such as "rw", is rejected.
        if(mode!="r")throw SecurityException("Lecture uniquement")
        return ParcelFileDescriptor.open(file(uri),ParcelFileDescriptor.MODE_READ_ONLY)
    }
    override fun query(uri:Uri,projection:Array<out String>?,selection:String?,args:Array<out String>?,sort:String?):Cursor{
        val f=file(uri)
        // Unsupported requested columns are dropped, and a null projection returns both columns.
        val cols=projection?.filter{it==OpenableColumns.DISPLAY_NAME||it==OpenableColumns.SIZE}?.toTypedArray()
            ?: arrayOf(OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE)
        // Size is the file's current length, and the display name is fixed.
        return MatrixCursor(cols).apply{addRow(cols.map{if(it==OpenableColumns.SIZE)f.length() else "TORLANOR_PLAYER.apk"})}
    }
    override fun insert(uri:Uri,values:ContentValues?):Uri?=throw SecurityException()
    override fun delete(uri:Uri,selection:String?,args:Array<out String>?):Int=throw SecurityException()
    override fun update(uri:Uri,values:ContentValues?,selection:String?,args:Array<out String>?):Int=throw SecurityException()
}
