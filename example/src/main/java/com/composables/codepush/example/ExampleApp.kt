/*
 * A small app that updates itself: started through CodePushLauncher, it prints its version text
 * and the running patch, reports itself healthy, then downloads the newest patch and prints what
 * the next start will run.
 */
package com.composables.codepush.example

import com.composables.codepush.CodePushClient
import com.composables.codepush.CodePushConfig

/**
 * The example app's main class, named as mainClass in its codepush.properties.
 */
object ExampleApp {
    @JvmStatic
    fun main(args: Array<String>) {
        println(ExampleApp::class.java.getResource("/version.txt")!!.readText().trim())
        val client = CodePushClient(CodePushConfig.load() ?: error("Missing codepush.properties"))
        println("codepush.patch: ${client.getRunningPatch()}")
        client.markHealthy()
        println("downloadLatest: ${client.downloadLatest()}")
        println("readyPatch: ${client.readyPatch()}")
    }
}
