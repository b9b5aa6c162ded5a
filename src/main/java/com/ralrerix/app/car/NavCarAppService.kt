package com.ralrerix.app.car

import android.content.Intent
import android.content.res.Configuration
import androidx.car.app.CarAppService
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/** The service the car's host binds: each session opens on the navigation screen. */
class NavCarAppService : CarAppService() {

    override fun createHostValidator(): HostValidator = HostValidator.ALLOW_ALL_HOSTS_VALIDATOR

    override fun onCreateSession(): Session = NavSession()
}

/** One connection to the car: the navigation screen over the map drawn on the head unit's surface. */
class NavSession : Session() {

    private var renderer: CarMapRenderer? = null

    override fun onCreateScreen(intent: Intent): Screen {
        val map = CarMapRenderer(carContext)
        renderer = map
        map.attach()
        lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                map.detach()
            }
        })
        return NavigationScreen(carContext, map)
    }

    override fun onCarConfigurationChanged(newConfiguration: Configuration) {
        renderer?.onDarkModeChanged(carContext.isDarkMode)
    }
}
