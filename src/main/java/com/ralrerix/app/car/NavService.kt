/*
 * Runs a foreground service that shows the navigation state held by NavHub as an ongoing
 * notification while navigation is active. The companion's sync starts the service when the state
 * is active and nothing is running or starting, and calls finish when the state is inactive. After
 * a failed start it waits a while before trying again. Once created, the service registers as a
 * NavHub listener and holds a partial wake lock. onStartCommand makes it a foreground service
 * once. After that, each state change goes through onNavChanged to post, which builds a Content,
 * skips unchanged payloads and allows at most one notify per second by using a delayed runnable.
 */
package com.ralrerix.app.car

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.text.format.DateFormat
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.ralrerix.app.R

/**
 * Keeps turn-by-turn running while the phone is locked or the screen is off. It mirrors the
 * guidance published through [NavHub] in an ongoing notification.
 */
class NavService : Service(), NavHub.Listener {

    private val main = Handler(Looper.getMainLooper())
    /**
     * Set only after startForeground succeeds and cleared by finish; post does nothing while this
     * is false.
     */
    private var foreground = false
    /**
     * lastKey is the key of the last payload notified. lastPost is the time of that notify or of
     * the foreground start, so the first update also waits out the one-second window.
     */
    private var lastKey: String? = null
    private var lastPost = 0L
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * When it runs, it reads NavHub state again instead of using a captured payload, so it always
     * shows the latest state.
     */
    private val pendingUpdate = Runnable { post(force = false) }

    override fun onCreate() {
        super.onCreate()
        // Setting instance and clearing starting tells sync that the start it requested has
        // finished.
        instance = this
        starting = false
        NavHub.addListener(this)
        createChannel()
        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            // Because the lock is not reference-counted, a single release in onDestroy frees it.
            // The timeout of 6*60*60*1000 = 21,600,000 ms, six hours, limits how long it can be
            // held.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "iMaps:navigation").apply {
                setReferenceCounted(false)
                acquire(6 * 60 * 60 * 1000L)
            }
        } catch (e: Exception) {
            Log.w(TAG, "wake lock", e)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A later start command, such as the notification's stop action, skips this promotion
        // because the service is already in the foreground.
        if (!foreground) {
            try {
                val notification = build()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
                } else {
                    startForeground(NOTIFICATION_ID, notification)
                }
                foreground = true
                lastPost = SystemClock.elapsedRealtime()
            } catch (e: Exception) {
                // ForegroundServiceStartNotAllowedException and friends: give up cleanly.
                Log.w(TAG, "startForeground", e)
                // Start time-stamps failures through this field, so sync holds off for
                // RETRY_DELAY_MS before trying again.
                lastFailure = SystemClock.elapsedRealtime()
                stopSelf(); return START_NOT_STICKY
            }
        }
        // If the hub's state is no longer active after this command, the check below finishes the
        // service.
        if (intent?.action == ACTION_STOP) NavHub.command("stop")
        // This also covers a start that arrives after navigation has already ended.
        if (!NavHub.state.active) finish()
        return START_NOT_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Swiping the app out of recents must not leave a ghost notification behind when no
        // Flutter UI is attached.
        if (!NavHub.hasFlutter) finish()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        instance = null
        starting = false
        NavHub.removeListener(this)
        main.removeCallbacks(pendingUpdate)
        try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Exception) {}
        wakeLock = null
        super.onDestroy()
    }

    override fun onNavChanged(what: Int) {
        // Only the state bit concerns the notification.
        if (what and NavHub.STATE == 0) return
        if (!NavHub.state.active) finish() else post(force = false)
    }

    /**
     * Public so that the companion's sync can stop the running instance. The pending update is
     * removed first so that only the notification removal remains.
     */
    fun finish() {
        main.removeCallbacks(pendingUpdate)
        stopForeground(STOP_FOREGROUND_REMOVE)
        foreground = false
        stopSelf()
    }

    // At most one update a second; an identical payload never renotifies at all.
    private fun post(force: Boolean) {
        if (!foreground) return
        val c = content()
        // For example, two state changes that produce the same title, text, type and angle cause
        // only one notify.
        if (!force && c.key == lastKey) return
        val now = SystemClock.elapsedRealtime()
        // Worked example: lastPost 10,000 and now 10,400 gives a wait of 600, so the update is
        // deferred 600 ms. Any pending one is replaced, so only the newest state is posted.
        val wait = TARGET_INTERVAL_MS - (now - lastPost)
        if (!force && wait > 0) {
            main.removeCallbacks(pendingUpdate)
            main.postDelayed(pendingUpdate, wait)
            return
        }
        lastPost = now
        // The key is recorded before notify, so a payload rejected with SecurityException is not
        // retried until the content changes.
        lastKey = c.key
        try {
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, build(c))
        } catch (e: SecurityException) {
            // The notification permission may be missing.
        }
    }

    private fun content(): Content {
        val s = NavHub.state
        val t = NavHub.localized(this)
        val lang = NavHub.appLang(this)
        // On arrival, the "arrive" type replaces the type of the current step.
        val type = if (s.arrived) Maneuvers.type("arrive", s.modifier, null)
                   else Maneuvers.type(s.type, s.modifier, s.exit)
        // The angle is derived from the modifier only for types that need an exit angle; otherwise
        // it stays null.
        val angle = if (Maneuvers.needsExitAngle(type)) Maneuvers.roundaboutAngle(s.modifier) else null
        // Order of precedence: arrived, then rerouting, then the instruction (prefixed by the
        // formatted distance and " · " when a distance is known), then a generic text.
        val title = when {
            s.arrived -> t.getString(R.string.car_arrived)
            s.rerouting -> t.getString(R.string.car_rerouting)
            s.instruction != null ->
                ((s.distanceM?.let { Fmt.distance(it.toDouble(), lang) + " · " } ?: "") + s.instruction)
            else -> t.getString(R.string.nav_active)
        }
        val parts = ArrayList<String>()
        // After arrival no ETA, time or distance is shown, so the text is empty.
        if (!s.arrived) {
            s.etaEpochMs?.let { eta ->
                val f = if (DateFormat.is24HourFormat(this)) "HH:mm" else "h:mm a"
                parts += t.getString(R.string.nav_eta, DateFormat.format(f, eta).toString())
            }
            s.remainingS?.let { parts += Fmt.duration(it.toDouble(), lang) }
            s.remainingM?.let { parts += Fmt.distance(it.toDouble(), lang) }
        }
        // Values that are missing are left out, and the rest are joined with " · ".
        return Content(title, parts.joinToString(" · "), type, angle)
    }

    /**
     * The default argument lets onStartCommand build the notification from the current state.
     */
    private fun build(c: Content = content()): Notification {
        val t = NavHub.localized(this)
        // The current manoeuvre as a large icon, white on blue.
        val turn = TurnIcons.maneuver(c.type, c.angle, 192, Color.WHITE, TurnIcons.BLUE)
        // Tapping the banner brings the app back to the foreground.
        val open = packageManager.getLaunchIntentForPackage(packageName)
            ?.apply { addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP) }
        // This is null when the package has no launch intent; the notification is then built
        // without a tap action.
        val contentIntent = open?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val b = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_nav_notification)
            .setLargeIcon(turn)
            .setContentTitle(c.title)
            .setContentText(c.text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(c.text))
            .setColor(TurnIcons.BLUE)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setShowWhen(false)
            .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        if (contentIntent != null) b.setContentIntent(contentIntent)
        // Request code 1 keeps this PendingIntent apart from the content intent's code 0. Its
        // ACTION_STOP is handled in onStartCommand.
        b.addAction(
            R.drawable.ic_nav_notification, t.getString(R.string.car_stop),
            PendingIntent.getService(this, 1, Intent(this, NavService::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        )
        return b.build()
    }

    private fun createChannel() {
        // Notification channels exist only from Android O onward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left as it is, so its localized name and description are those
        // from the first creation.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val t = NavHub.localized(this)
        val ch = NotificationChannel(CHANNEL_ID, t.getString(R.string.nav_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = t.getString(R.string.nav_channel_desc)
            // Together with setSilent on the builder, updates make no sound and no vibration.
            setSound(null, null)
            enableVibration(false)
            setShowBadge(false)
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(ch)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private class Content(val title: String, val text: String, val type: Int, val angle: Int?) {
        /**
         * Used by post to detect an unchanged payload.
         */
        val key = "$title|$text|$type|$angle"
    }

    companion object {
        const val ACTION_STOP = "com.ralrerix.app.action.NAV_STOP"

        private const val TAG = "iMapsNav"
        private const val CHANNEL_ID = "imaps_navigation"
        private const val NOTIFICATION_ID = 47110
        private const val TARGET_INTERVAL_MS = 1000L
        // After a start attempt fails, stay quiet for a while instead of retrying on every state
        // change, so a missing permission or a refused background start cannot fail in a loop.
        private const val RETRY_DELAY_MS = 30_000L

        private var instance: NavService? = null
        /**
         * Set before startForegroundService and cleared in onCreate or on failure. This keeps sync
         * from issuing a second start while one is in progress.
         */
        private var starting = false
        private var lastFailure = 0L

        /** Starts or stops the service to match [s]. */
        fun sync(context: Context, s: NavState) {
            if (s.active) {
                if (instance == null && !starting) start(context)
            } else {
                // Clearing this lets a later active state start the service again even if the
                // earlier start never reached onCreate.
                starting = false
                instance?.finish()
            }
        }

        private fun start(context: Context) {
            val now = SystemClock.elapsedRealtime()
            // A value of 0 means no failure has been recorded. Example: a failure at 5,000 and a
            // call at 20,000 gives 15,000 < 30,000, so the call returns; at 35,000 the start goes
            // ahead.
            if (lastFailure != 0L && now - lastFailure < RETRY_DELAY_MS) return
            // Without location permission a location foreground service cannot be started.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
                // Missing permission counts as a failure, so the check repeats at most once per
                // RETRY_DELAY_MS.
                lastFailure = now
                return
            }
            try {
                starting = true
                ContextCompat.startForegroundService(context, Intent(context, NavService::class.java))
            } catch (e: Exception) {
                // Resetting starting lets a later sync try again once the retry delay has passed.
                starting = false
                lastFailure = now
                Log.w(TAG, "start", e)
            }
        }
    }
}
