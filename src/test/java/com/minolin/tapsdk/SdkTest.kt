package com.minolin.tapsdk

import android.app.Application
import com.minolin.tapsdk.models.TRError
import host.AppHost
import orca.Orca
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the host app for each test, and quits the SDK after it. */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    val errors = mutableListOf<TRError>()
    var readyCount = 0
    lateinit var app: Application

    @Before
    fun startApp() {
        app = AppHost.start()
        Orca.calls.clear()
    }

    @After
    fun quit() = MinoLin.quitAndCleanup()

    /** Initializes the SDK and runs until it is ready or reports an error. */
    fun initialize(token: String = "sample-api-token", options: TapInitOptions? = null): Boolean {
        MinoLin.initialize(token, "user-1", app, errorCallback = { errors.add(it) }, sdkReadyCallback = { readyCount++ }, initOptions = options)
        return AppHost.runUntil { readyCount > 0 || errors.isNotEmpty() }
    }

    /** Orca calls the page's Android interface, and the SDK handles it. */
    fun orcaSends(method: String, json: String) {
        Orca.send(Orca.page!!, method, json)
        AppHost.runUntil(300) { false }
    }

    fun calledInOrca(name: String) = Orca.calls.filter { it.name == name }
}
