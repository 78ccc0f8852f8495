package com.torlanor.player

data class VodInfo(
    val title: String,
    val meta: String,
    val cast: String,
    val director: String,
    val plot: String,
    val poster: String,
    val backdrop: String,
    val trailer: VodTrailer.Link?,
)
