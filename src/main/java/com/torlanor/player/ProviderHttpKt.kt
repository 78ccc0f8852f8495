package com.torlanor.player
