/*
 * Describes one buffered segment by sequence number, start-end span, backing file and size.
 */
package com.torlanor.player

import java.io.File

data class BufferPiece(val sequence: Long, val start: Long, val end: Long, val file: File, val size: Int)
