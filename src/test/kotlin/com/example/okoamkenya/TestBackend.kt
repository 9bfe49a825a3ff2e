/*
 * Keeps one backend instance and its log lines for every test class in the run.
 */
package com.example.okoamkenya

import backend.BackendServer
import java.util.Collections

/**
 * The backend replacement (stubs/backend), started once per test run on a free port of this machine;
 * the app is pointed at it through the okoa.baseUrl setting before the application is created.
 * Call [start] from a @BeforeClass. OTP and reset codes are read from its log.
 */
object TestBackend {
    val log: MutableList<String> = Collections.synchronizedList(mutableListOf())
    /**
     * Lazy, so the first start creates the server, binds port 0 (any free port) and sets
     * okoa.baseUrl. Later calls reuse it.
     */
    private val server by lazy {
        BackendServer(log = { log += it }).also {
            System.setProperty("okoa.baseUrl", "http://127.0.0.1:${it.start(0)}/")
        }
    }

    fun start() { server }

    /** The running backend's store (its clock moves time for offers, loans and tokens). */
    val store get() = server.store

    /** The last code the backend sent to [email] (email OTP or password reset). */
    fun lastCode(email: String): String =
        log.last { email in it && "code" in it }.substringAfter(": ").take(6)
}
