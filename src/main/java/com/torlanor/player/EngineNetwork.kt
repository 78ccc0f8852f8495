/*
 * Lazily builds one shared OkHttp client with 10-second connect and 30-second read timeouts; the
 * ExoPlayer path of EnginePlayer loads media through it.
 */
package com.torlanor.player

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

internal object EngineNetwork {
    val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .proxy(DeviceNetwork.proxy)
            .dns(ProviderDns)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }
}
