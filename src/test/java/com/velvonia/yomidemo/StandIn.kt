package com.velvonia.yomidemo

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Starts stubs/standin.py, the stand-in for every server the app calls, once per JVM unless
 * something already listens on 127.0.0.1:443, and waits until it accepts connections and its
 * trust store exists. It runs as its own process because Robolectric's Conscrypt breaks an HTTPS
 * server inside the test JVM, and is destroyed when the JVM exits.
 */
object StandIn {
    private const val START_TIMEOUT_MS = 60_000L

    private var started = false

    @Synchronized
    fun start() {
        if (started) return
        val dir = File(System.getProperty("standin.dir") ?: "target/standin")
        val trustStore = File(dir, "truststore.p12")
        val process = if (listening()) null else {
            dir.mkdirs()
            ProcessBuilder("python3", "stubs/standin.py", "--dir", dir.path)
                .redirectErrorStream(true)
                .redirectOutput(File(dir, "standin.log"))
                .start()
                .also { Runtime.getRuntime().addShutdownHook(Thread(it::destroy)) }
        }
        val deadline = System.currentTimeMillis() + START_TIMEOUT_MS
        while (!(listening() && trustStore.exists())) {
            check(process?.isAlive != false) { "stand-in exited with ${process?.exitValue()}, see $dir/standin.log" }
            check(System.currentTimeMillis() < deadline) { "no stand-in on 127.0.0.1:443 with $trustStore" }
            Thread.sleep(100)
        }
        started = true
    }

    private fun listening(): Boolean =
        runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", 443), 500) } }.isSuccess
}
