/*
 * Command-line caller of Remuxer.download that prints each change of stage and percent, waits for
 * the result, shuts the remuxer down and exits with 1 on failure and 0 otherwise.
 */
package org.veltarex.remuxer.example

import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.veltarex.remuxer.api.RemuxResult
import org.veltarex.remuxer.api.Remuxer

/**
 * Example caller: remuxes the stream or file at args[0] into the MP4 at args[1].
 */
fun main(args: Array<String>) {
    require(args.size == 2) { "usage: Example <url> <output.mp4>" }
    val (url, output) = args
    var lastLine = ""
    val task = Remuxer.download(url, output).onProgress { progress ->
        val line = "${progress.stage} ${progress.percent}%"
        // Progress may repeat the same stage and percent, so only changed lines are printed.
        if (line != lastLine) println(line)
        lastLine = line
    }
    val result = runBlocking { task.await() }
    println(result)
    Remuxer.shutdown()
    exitProcess(if (result is RemuxResult.Failure) 1 else 0)
}
