/*
 * Decides whether a release described in JSON is worth downloading, then whether the downloaded
 * APK matches it. newer checks only the metadata. verified checks the file itself: size, SHA-256,
 * package name, version code, and a signer set equal to that of the installed app.
 */
package com.torlanor.player

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

object UpdateRules {
    fun newer(release:JSONObject,current:Long):Boolean{
        // Missing keys read as false or 0, so a release lacking them is rejected.
        if(!release.optBoolean("available")||release.optLong("version_code")<=current)return false
        // Only lowercase hex is accepted, which is the same form digest produces.
        if(!Regex("[a-f0-9]{64}").matches(release.optString("sha256")))return false
        // Accepts 1,000 bytes up to 524,288,000 bytes (500 × 1024 × 1024), both ends included.
        return release.optLong("size") in 1_000L..524_288_000L
    }

    fun digest(file:File):String{
        val alg=MessageDigest.getInstance("SHA-256")
        file.inputStream().use{input->
            val buffer=ByteArray(65536)
            while(true){
                val read=input.read(buffer)
                if(read<0)break
                alg.update(buffer,0,read)
            }
        }
        // Each byte becomes two lowercase hex characters, giving 64 characters in all.
        return alg.digest().joinToString(""){"%02x".format(it)}
    }

    fun verified(c:Context,file:File,release:JSONObject):Boolean{
        // The cheap length check runs before hashing.
        if(file.length()!=release.optLong("size")||digest(file)!=release.optString("sha256"))return false
        val flags=if(Build.VERSION.SDK_INT>=28)PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        val packageInfo=c.packageManager.getPackageArchiveInfo(file.absolutePath,flags)?:return false
        val installed=c.packageManager.getPackageInfo(c.packageName,flags)
        val code=if(Build.VERSION.SDK_INT>=28)packageInfo.longVersionCode else @Suppress("DEPRECATION")packageInfo.versionCode.toLong()
        val installedCode=if(Build.VERSION.SDK_INT>=28)installed.longVersionCode else @Suppress("DEPRECATION")installed.versionCode.toLong()
        // The archive must be this package, carry exactly the announced version code, and be newer
        // than the installed one.
        if(packageInfo.packageName!=c.packageName||code!=release.optLong("version_code")||code<=installedCode)return false
        val installedSignatures=signers(installed)
        // Comparing as sets ignores signer order, and an installed app with no signers never
        // matches.
        return !installedSignatures.isNullOrEmpty()&&installedSignatures==signers(packageInfo)
    }

    @Suppress("DEPRECATION")private fun signers(info:PackageInfo):Set<String>?=when{
        Build.VERSION.SDK_INT>=28->info.signingInfo?.apkContentsSigners?.map{it.toCharsString()}?.toSet()
        else->info.signatures?.map{it.toCharsString()}?.toSet()
    }
}
