/*
 * Hosts every screen of the app in one FrameLayout above a status line; show swaps its content
 * after closing the inline player and the programmes run. Sign-in and restore call BackendClient
 * on a single worker thread, then signedIn sets token, route and contentAccount, bumps
 * recoveryGeneration and opens home, and leaveSession undoes this. Background results come back
 * through runOnUiThread and are dropped once the captured token, account or generation no longer
 * match. Long catalogue requests register their HttpURLConnection through the companion helpers,
 * so closeBrowsers or a newer search can cut them.
 */
package com.torlanor.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import java.net.HttpURLConnection
import java.time.LocalDate
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * The launcher and hub: sign-in, saved accounts, home with its sidebar, the films and séries
 * browsers, favourites, search and settings, and the session upkeep that SessionTickRunnable runs.
 */
class MainActivity : Activity() {
    /**
     * The session tick is posted here, and onDestroy clears every callback on it.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A separate thread, so option fetches do not wait behind the main task queue.
     */
    val messagesWorker: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "session-messages").apply { isDaemon = true } }
    /**
     * A single thread runs all network and catalogue work in order, so a slow task delays the ones
     * queued after it.
     */
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "main-tasks").apply { isDaemon = true } }
    var foreground = false; private set
    var currentScreen = ""; private set
    /**
     * Volatile because validity lambdas compare it from worker threads; empty means signed out.
     */
    @Volatile var token = ""; private set
    /**
     * Stops a second sign-in or restore from starting while one is running; set and cleared on the
     * UI thread.
     */
    @Volatile var loginInFlight = false; private set
    @Volatile var sessionCheckInFlight = false
    /**
     * Bumped on sign-in, leave and profile change; favourites recovery captures it and stops once
     * it moves.
     */
    @Volatile var recoveryGeneration = 0; private set
    /**
     * FamilyStore's scope of the signed-in account; per-account stores and checks read this value,
     * not the raw account.
     */
    @Volatile var contentAccount = ""; private set
    var sidebar: TvSidebar? = null; private set
    lateinit var status: TextView; private set
    private lateinit var screen: FrameLayout
    private val book by lazy { SessionStore.book(this) }
    private val tick = SessionTickRunnable(this)
    private val startup by lazy { StartupContentRefresh(this) }
    private val notice by lazy { SubscriptionNotice(this) }
    private var login: LoginScreen? = null
    private var qr: LoginQrView? = null
    private var home: HomeScreen? = null
    private var adding = false
    private var servers = emptyList<JSONObject>()
    private var loginReason = ""
    private var route = ""
    /**
     * One browser per kind, reused by openBrowser until closeBrowsers empties the map.
     */
    private val browsers = linkedMapOf<String, VodBrowser>()
    private val states = mutableMapOf<String, VodBrowserState>()
    private val folders = mutableMapOf<String, List<JSONObject>>()
    private var browser: VodBrowser? = null
    private var favorites: FavoritesScreen? = null
    private var settings: SettingsScreen? = null
    /**
     * The favourites-recovery connection in flight, kept so closeBrowsers can disconnect it.
     */
    private val favoritesConnection = AtomicReference<HttpURLConnection?>()
    /**
     * The global-search connection in flight, cut by a newer search or by closeBrowsers.
     */
    private val searchConnection = AtomicReference<HttpURLConnection?>()
    /**
     * Each search captures the value it set; a bump makes every older search stale.
     */
    @Volatile private var searchGeneration = 0
    private var searchProgress: TextView? = null
    private var inline: InlinePlayer? = null
    private var programsScreen: DailyProgramsScreen? = null
    private var programsRun: DailyProgramsRun? = null
    private var programFilters = ProgramFilters()
    /**
     * Actor and year facts per "scope|kind:id", filled on the worker thread and read again by
     * later searches.
     */
    private val facts = ConcurrentHashMap<String, VodMetadata.Fact>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        screen = FrameLayout(this)
        status = TvStyle.label(this, "", 12f).apply { setTextColor(TvStyle.GOLD); setPadding(dp(12), dp(4), dp(12), dp(4)) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(TvStyle.BG)
            addView(screen, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(status, LinearLayout.LayoutParams(-1, -2))
        })
        ReminderCenter.permissions(this)
        // With an active saved account the app restores it; otherwise it starts on the login
        // screen.
        if (book.hasActive()) attemptRestore() else showLogin()
    }

    /**
     * Removing before posting keeps a single tick queued however often onStart runs.
     */
    override fun onStart() { super.onStart(); foreground = true; mainHandler.removeCallbacks(tick); mainHandler.post(tick) }
    override fun onStop() { foreground = false; mainHandler.removeCallbacks(tick); super.onStop() }

    override fun onDestroy() {
        mainHandler.removeCallbacksAndMessages(null)
        closeBrowsers(); qr?.close(); inline?.close(); programsRun?.cancel(); startup.close(); notice.dismiss()
        // shutdownNow interrupts the running task and drops queued ones.
        worker.shutdownNow(); messagesWorker.shutdownNow()
        super.onDestroy()
    }

    private fun dp(value: Int) = TvStyle.dp(this, value)

    fun api(path: String): String = BackendClient.request(path)

    /**
     * Inline playback and the programmes load stop before the view is swapped, so nothing keeps
     * running behind the new screen.
     */
    private fun show(name: String, view: View) {
        inline?.close(); inline = null
        programsScreen?.close(); programsScreen = null; programsRun?.cancel(); programsRun = null
        currentScreen = name
        screen.removeAllViews()
        screen.addView(view, FrameLayout.LayoutParams(-1, -1))
    }

    /** The signed-in frame: the sidebar beside the content. */
    private fun withSidebar(name: String, selected: String, content: View) {
        // A new sidebar is built on each call, with the current subscription.
        val bar = TvSidebar(this, selected, ::openSection, ::openPrograms, ::openSupport, { openSettings() },
            ::refreshContent, ::openSearch, { openFavorites() }, ::openAccounts)
        bar.updateSubscription(BackendClient.subscription)
        sidebar = bar
        show(name, LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(bar, LinearLayout.LayoutParams(-2, -1))
            addView(content, LinearLayout.LayoutParams(0, -1, 1f))
        })
    }

    // ---- Start, sign-in and saved accounts -------------------------------------------------

    private fun showLogin(message: String = "") {
        qr?.close()
        // The login screen has neither sidebar nor home, so their old references go.
        sidebar = null; home = null
        loginReason = message
        maintenanceOver()
        val view = LoginScreen(this, ::loadServers)
        login = view
        view.connect.setOnClickListener { signIn(view) }
        view.qr.setOnClickListener { startActivityForResult(Intent(this, PairingActivity::class.java), PAIRING) }
        // The saved-accounts button shows only when the book lists an account; a book that cannot
        // be read counts as empty.
        view.accounts.visibility = if (runCatching { book.list() }.getOrDefault(emptyList()).isNotEmpty()) View.VISIBLE else View.GONE
        view.accounts.setOnClickListener { openAccounts() }
        view.cancelAdd.visibility = if (adding) View.VISIBLE else View.GONE
        // Leaving "add account" goes back to the active account, or to a new login screen when
        // there is none.
        view.cancelAdd.setOnClickListener { adding = false; if (book.hasActive()) attemptRestore() else showLogin() }
        qr = LoginQrView(this, { path, body -> BackendClient.request(path, body) }, ::signInWith).also { view.qrHost.addView(it) }
        show("login", view)
        // Called after login is set, since loadServers works only on the current login view.
        loadServers()
        if (message.isNotEmpty()) view.feedback.text = message
    }

    private fun loadServers() {
        val view = login ?: return
        view.feedback.text = "Chargement des gammes…"
        worker.execute {
            val result = runCatching { BackendClient.servers() }
            runOnUiThread {
                // A reply that arrives after the login screen was replaced is ignored.
                if (login !== view) return@runOnUiThread
                result.onSuccess { list ->
                    servers = list
                    view.setServers(list.map { it.optString("name") })
                    // The reason given to showLogin stays visible after the gammes load.
                    view.feedback.text = if (list.isEmpty()) "Aucune gamme disponible." else loginReason.ifEmpty { "Choisissez votre gamme puis saisissez vos identifiants." }
                }.onFailure { view.feedback.text = it.message ?: "Gammes indisponibles · actualisez." }
            }
        }
    }

    private fun signIn(view: LoginScreen) {
        // The spinner position is one ahead of the servers list. Example: position 2 picks
        // servers[1], and position 0 gives index -1, so getOrNull yields null and the server id is
        // empty.
        val server = servers.getOrNull(view.server.selectedItemPosition - 1)?.optString("id").orEmpty()
        signInWith(JSONObject().put("server_id", server).put("username", view.username.text.toString()).put("password", view.password.text.toString()))
    }

    /** Signs in with {server_id, username, password}, typed or delivered by the QR pairing. */
    private fun signInWith(credentials: JSONObject) {
        // Checked and set on the UI thread, so two taps cannot start two sign-ins.
        if (loginInFlight) return
        loginInFlight = true
        login?.feedback?.text = "Connexion…"
        worker.execute {
            val result = runCatching {
                BackendClient.login(credentials.optString("server_id"), credentials.optString("username"), credentials.optString("password"))
                    .also { book.save(it) }
            }
            runOnUiThread {
                loginInFlight = false
                result.onSuccess { adding = false; signedIn(it) }
                    .onFailure { login?.feedback?.text = it.message ?: "Connexion impossible." }
            }
        }
    }

    /** Restores the active saved account; a network failure leaves the reconnect screen, retried by the tick. */
    fun attemptRestore() {
        if (loginInFlight) return
        // Without an active profile, or when the book cannot be read, the login screen opens
        // instead.
        val profile = runCatching { book.active() }.getOrNull() ?: return showLogin()
        loginInFlight = true
        // A retry from the reconnect screen keeps that screen until the result arrives.
        if (currentScreen != "reconnect") show("restore", TvStyle.label(this, "Connexion à votre compte…", 18f).apply { gravity = Gravity.CENTER })
        worker.execute {
            // After the restore, the profile is rebuilt with the session's current state for
            // signedIn.
            val result = runCatching { BackendClient.restore(profile); BackendClient.profile(profile) }
            runOnUiThread {
                loginInFlight = false
                result.onSuccess { signedIn(it) }.onFailure { error ->
                    if (error is BackendError && error.status in setOf(400, 401, 403, 404)) {
                        BackendClient.logout(); runCatching { book.signOut() }
                        showLogin(error.message ?: "Reconnectez-vous.")
                    } else showReconnect(error.message ?: "Connexion interrompue.")
                }
            }
        }
    }

    private fun showReconnect(message: String) {
        show("reconnect", LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
            addView(TvStyle.label(this@MainActivity, "Connexion au service impossible", 22f).apply { setTextColor(TvStyle.GOLD) })
            addView(TvStyle.label(this@MainActivity, "$message\nNouvelle tentative automatique toutes les 30 secondes. Votre compte reste enregistré.", 14f))
            addView(TvStyle.action(this@MainActivity, "Réessayer maintenant") { attemptRestore() })
            addView(TvStyle.action(this@MainActivity, "Comptes enregistrés") { openAccounts() })
        })
    }

    private fun signedIn(profile: JSONObject) {
        // Stores the profile with the session's latest state before the screens are rebuilt.
        runCatching { book.save(profile, existingOnly = true) }
        closeBrowsers()
        token = BackendClient.token
        route = BackendClient.revision
        // Favourites recoveries begun before this sign-in become stale.
        recoveryGeneration++
        sessionCheckInFlight = false
        // The family scope is derived from the account hash that BackendClient.start put in the
        // profile.
        contentAccount = FamilyStore.scope(this, profile.optString("account"))
        ParentalSession.attach(contentAccount)
        ClientPresence.bind()
        ReminderCenter.activate(this, contentAccount)
        ReminderCenter.subscription(this, contentAccount, BackendClient.subscription)
        notice.show(BackendClient.subscription)
        // Each kind refreshed in the background reloads its open browser, if any.
        startup.start(AppEdition.kinds) { kind -> runOnUiThread { browsers[kind]?.contentUpdated() } }
        messagesWorker.execute { runCatching { AppOptions.fetch() } }
        showHome()
    }

    /**
     * Presence and the backend session close before the saved sign-in is cleared and the login
     * screen opens.
     */
    private fun signOut(message: String = "") {
        ClientPresence.disconnect()
        BackendClient.logout()
        runCatching { book.signOut() }
        leaveSession()
        showLogin(message)
    }

    private fun leaveSession() {
        // Clears local state only; callers close the backend session themselves.
        token = ""
        recoveryGeneration++
        contentAccount = ""
        startup.cancel()
        notice.dismiss()
        closeBrowsers()
        ParentalSession.clear()
        ReminderCenter.deactivate(this)
    }

    /** A remote removal of the signed-in account: back to the login screen. */
    internal fun accountRemoved(server: String, username: String) {
        // The session is torn down only when one is live; otherwise the login screen simply shows
        // the message.
        if (BackendClient.presenceIdentity() != null && token.isNotEmpty()) {
            ClientPresence.disconnect()
            BackendClient.logout()
            leaveSession()
        }
        showLogin("Ce compte a été retiré de cet appareil ($username).")
    }

    private fun openAccounts() {
        val view = AccountsScreen(this, AccountsMenuSwitchAccount(this), AccountsMenuAccountOptions(this), AccountsMenuAddAccount(this)) {
            // Back from the accounts screen: home when signed in, restore when an account is
            // active, else login.
            if (token.isNotEmpty()) showHome() else if (book.hasActive()) attemptRestore() else showLogin()
        }
        runCatching { view.show(book.list()) }.onFailure { view.error(it.message ?: "Comptes illisibles.") }
        show("accounts", view)
    }

    fun switchAccount(account: SavedAccount) {
        // Choosing the account already in use just returns home.
        if (account.active && token.isNotEmpty()) return showHome()
        runCatching { book.select(account.id) }.onSuccess {
            // The new account is selected first, then the old session is closed, and then
            // attemptRestore reads the new active account.
            ClientPresence.disconnect(); BackendClient.logout(); leaveSession(); attemptRestore()
        }.onFailure { Toast.makeText(this, it.message, Toast.LENGTH_LONG).show() }
    }

    fun accountOptions(account: SavedAccount) {
        AlertDialog.Builder(this).setTitle(account.label).setItems(arrayOf("Renommer", "Retirer de cet appareil")) { _, which ->
            if (which == 0) {
                val field = GoldUi.field(this, "Nom du compte").apply { setText(account.label) }
                AlertDialog.Builder(this).setTitle("Renommer le compte").setView(field).setNegativeButton("Annuler", null)
                    .setPositiveButton("Enregistrer") { _, _ ->
                        runCatching { book.rename(account.id, field.text.toString()) }.onFailure { Toast.makeText(this, it.message, Toast.LENGTH_LONG).show() }
                        openAccounts()
                    }.show()
            } else {
                // A failing removal is ignored.
                runCatching { book.remove(account.id) }
                // Removing the active account signs out; any other removal reloads the list.
                if (account.active) signOut("Compte retiré de cet appareil.") else openAccounts()
            }
        }.setNegativeButton("Fermer", null).show()
    }

    /**
     * The flag makes the login screen show its cancel button.
     */
    fun beginAddAccount() { adding = true; showLogin() }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Pairing returns its credentials as JSON text in the "credentials" extra, and they go
        // through the same sign-in as typed ones.
        if (requestCode == PAIRING && resultCode == RESULT_OK) data?.getStringExtra("credentials")?.let { signInWith(JSONObject(it)) }
    }

    // ---- Session upkeep --------------------------------------------------------------------

    /** After a session check: a new route or server makes the catalogue reload, and the profile keeps the session. */
    fun refreshRoute() {
        // The vault is rewritten only when the session's state has moved on.
        runCatching { book.active()?.let { saved -> BackendClient.profile(saved).takeIf { it.toString() != saved.toString() }?.let { book.save(it, existingOnly = true) } } }
        // Maintenance and subscription are refreshed on every check, even when the route is
        // unchanged.
        home?.updateMaintenance()
        home?.updateSubscription(BackendClient.subscription)
        // Browsers reload only when the route revision moved; the revision is also part of
        // CatalogCache.scope, so a new one misses the old cache.
        if (route == BackendClient.revision) return
        route = BackendClient.revision
        browsers.values.forEach { it.contentUpdated() }
    }

    private fun refreshContent() {
        status.text = "Actualisation du catalogue…"
        // The running refresh is cancelled before the new one starts.
        startup.cancel()
        // The status line clears when the last kind of the edition reports.
        startup.start(AppEdition.kinds) { kind -> runOnUiThread { browsers[kind]?.contentUpdated(); if (kind == AppEdition.kinds.last()) status.text = "" } }
        browser?.refresh(true)
    }

    // ---- Home and sections -----------------------------------------------------------------

    private fun showHome() {
        // The browser is only deactivated here; it stays cached in browsers.
        browser?.setActive(false); browser = null
        val view = HomeScreen(this, ::openSection, ::openPrograms, ::openSupport) { openSettings() }
        view.updateSubscription(BackendClient.subscription)
        home = view
        withSidebar("home", "", FrameLayout(this).apply {
            addView(HomeDecoration(this@MainActivity), FrameLayout.LayoutParams(-1, -1))
            addView(view, FrameLayout.LayoutParams(-1, -1))
        })
        if (BackendClient.maintenance.optBoolean("active")) status.text = BackendClient.maintenanceText()
    }

    /** Once maintenance is found over, a maintenance text left in status goes. */
    fun maintenanceOver() {
        // Only a maintenance text, recognised by its prefix, is cleared; other status messages
        // stay.
        if (!BackendClient.maintenance.optBoolean("active") && status.text.startsWith(BackendClient.MAINTENANCE)) status.text = ""
    }

    /** False, with AppEdition's message, for a section outside this edition. */
    private fun allowed(kind: String): Boolean = try { AppEdition.require(kind); true } catch (error: BackendError) {
        status.text = error.message
        Toast.makeText(this, error.message, Toast.LENGTH_LONG).show()
        false
    }

    private fun openSection(kind: String) {
        if (!allowed(kind)) return
        // Films and séries open the browser; every other kind opens the channel guide.
        if (kind == "movie" || kind == "series") openBrowser(kind) else openLive(kind)
    }

    // ---- Live, replay and the day's programmes ---------------------------------------------

    /** The channel guide with its preview; a channel given here is tuned at once. */
    private fun openLive(kind: String, channel: JSONObject? = null) {
        browser?.setActive(false); browser = null
        // Both are captured so late results are checked against the session that asked for them.
        val account = contentAccount; val expected = token
        val caption = TvStyle.label(this, "Choisissez une chaîne dans le guide.", 14f).apply { setPadding(dp(10), dp(6), dp(10), dp(6)) }
        val host = FrameLayout(this).apply { setBackgroundColor(Color.BLACK); addView(caption, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM)) }
        val guide = FrameLayout(this)
        withSidebar(kind, kind, LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(host, LinearLayout.LayoutParams(-1, dp(190)))
            addView(TvStyle.action(this@MainActivity, "Plein écran") { inline?.fullScreen() }, LinearLayout.LayoutParams(-2, dp(38)))
            addView(guide, LinearLayout.LayoutParams(-1, 0, 1f))
        })
        // Set after withSidebar, because show closes whatever inline player is current.
        val player = InlinePlayer(this, account) { item, data -> playLive(item, data) }
        inline = player
        player.attach(host)
        player.listener = { item, text, _ -> caption.text = listOfNotNull(item?.optString("name"), text.ifBlank { null }).joinToString(" · ") }
        player.setActive(true)
        // A channel passed in starts at once, before the channel list has loaded.
        channel?.let(player::select)
        worker.execute {
            val result = runCatching { JSONArray(CatalogCache.request(this, JSONObject().put("action", "get_live_streams"), false, null)) }
            runOnUiThread {
                // Results are dropped after sign-out or once this player is no longer the current
                // one.
                if (token != expected || inline !== player) return@runOnUiThread
                result.onSuccess { array ->
                    val channels = (0 until array.length()).mapNotNull(array::optJSONObject).filter {
                        // A channel stays when it is not blocked, none of its folders is hidden,
                        // and, for replay, it has tv_archive equal to 1.
                        !ContentAccess.blocked(this, kind, it) && ContentAccess.ids(it).none { id -> FolderPreferences.isHidden(this, account, "live", id) } &&
                            (kind != "replay" || it.optInt("tv_archive") == 1)
                    }
                    TvChannelSession.set(account, channels)
                    // Replay shows the last hours, whose programmes can be watched again.
                    val now = System.currentTimeMillis() / 1000
                    // The replay grid starts three hours back: with now at 100000 s it starts at
                    // 89200.
                    val grid = EpgGrid(this, channels, if (kind == "replay") EpgSchedule.slots(now - 3 * 3600, 6) else EpgSchedule.slots(now),
                        if (AppEdition.allows("replay")) ::openReplay else null) { player.select(it) }
                    guide.addView(grid)
                    // The last channel is restored only when nothing was selected yet.
                    if (player.current == null) LastChannelStore.read(this, account)?.let(player::select)
                    // One guide request per channel is queued on the worker, and each fills its
                    // row by index while this player is still shown.
                    channels.forEachIndexed { index, item ->
                        worker.execute {
                            val events = runCatching { JSONObject(BackendClient.request("/api/guide", JSONObject().put("stream_id", item.optString("stream_id")))).optJSONArray("events") }.getOrNull()
                            runOnUiThread { if (inline === player) grid.update(index, events) }
                        }
                    }
                }.onFailure { caption.text = it.message ?: "Chaînes indisponibles." }
            }
        }
    }

    private fun playLive(channel: JSONObject, data: JSONObject) {
        // The player gets the resolved url and user agent directly, with the account scope for its
        // per-account settings.
        startActivity(Intent(this, PlayerActivity::class.java).putExtra("streamKind", "live")
            .putExtra("id", channel.optString("stream_id")).putExtra("title", channel.optString("name"))
            .putExtra("url", data.getString("url")).putExtra("userAgent", data.optString("user_agent"))
            .putExtra("accountScope", contentAccount))
    }

    private fun openReplay(channel: JSONObject, programme: JSONObject) {
        val expected = token
        worker.execute {
            val result = runCatching {
                JSONObject(BackendClient.request("/api/replay", JSONObject().put("kind", "replay").put("stream_id", channel.optString("stream_id"))
                    .put("event_id", programme.optString("id")).put("event_start", programme.optLong("start"))))
            }
            runOnUiThread {
                // A replay resolved for a session that has since ended is not opened.
                if (token != expected) return@runOnUiThread
                result.onSuccess {
                    startActivity(Intent(this, PlayerActivity::class.java).putExtra("streamKind", "replay")
                        .putExtra("id", channel.optString("stream_id")).putExtra("title", "${channel.optString("name")} · ${programme.optString("title")}")
                        .putExtra("url", it.getString("url")).putExtra("userAgent", it.optString("user_agent")).putExtra("accountScope", contentAccount))
                }.onFailure { status.text = it.message ?: "Replay indisponible." }
            }
        }
    }

    private fun openPrograms() { if (allowed("live")) showPrograms(ProgramRules.today()) }

    private fun showPrograms(day: LocalDate, force: Boolean = false) {
        val account = contentAccount; val expected = token
        val screen = DailyProgramsScreen(this, account, day, programFilters, { showPrograms(it) }, { programFilters = it },
            { groups -> chooseProgramGroups(day, groups) }, { channel -> openLive("live", channel) })
        withSidebar("programs", "", screen)
        // Assigned after withSidebar, because show clears programsScreen and cancels the current
        // run.
        programsScreen = screen
        screen.setActive(true)
        // Declared before it is assigned so its own lambdas can compare programsRun with it.
        lateinit var run: DailyProgramsRun
        run = DailyProgramsRun(this, account, day, { path, body, connection -> BackendClient.request(path, body, connection) },
            { programsRun === run && token == expected }, { snapshot -> runOnUiThread { if (programsRun === run) screen.show(snapshot) } }, force)
        programsRun = run
        worker.execute { run.load() }
    }

    /** Which country each channel group counts for in the day's programmes. */
    private fun chooseProgramGroups(day: LocalDate, groups: List<JSONObject>) {
        val account = contentAccount
        val names = groups.map { group ->
            val country = ProgramRules.overrides(this, account).optString(group.optString("category_id")).ifBlank { ProgramRules.country(group.optString("category_name")) }
            "${group.optString("category_name")} · ${mapOf("FR" to "France", "BE" to "Belgique")[country] ?: "ignoré"}"
        }
        AlertDialog.Builder(this).setTitle("Groupes de chaînes").setItems(names.toTypedArray()) { _, which ->
            AlertDialog.Builder(this).setTitle(groups[which].optString("category_name")).setItems(arrayOf("France", "Belgique", "Ignorer")) { _, choice ->
                ProgramRules.setCountry(this, account, groups[which].optString("category_id"), listOf("FR", "BE", "EXCLUDE")[choice])
                showPrograms(day, force = true)
            }.show()
        }.setNegativeButton("Fermer", null).show()
    }

    private fun openSupport() {
        // Username and server name come from the saved profile and are blank when it cannot be
        // read.
        val account = runCatching { book.active() }.getOrNull()
        startActivity(Intent(this, SupportActivity::class.java).putExtra("account", contentAccount)
            .putExtra("username", account?.optString("user").orEmpty())
            .putExtra("serverName", account?.optJSONObject("direct")?.optJSONObject("config")?.optString("server_name").orEmpty()))
    }

    // ---- Films and séries ------------------------------------------------------------------

    private fun openBrowser(kind: String) {
        browser?.setActive(false)
        val view = browsers.getOrPut(kind) {
            // Each kind gets one state whose sort order comes from the "sort_<kind>" preference,
            // default 0.
            val state = states.getOrPut(kind) { VodBrowserState(order = getSharedPreferences("torlanor", MODE_PRIVATE).getInt("sort_$kind", 0)) }
            val account = contentAccount
            // Requests stay valid while the activity's token is set and still matches the
            // backend's.
            VodBrowser(this, kind, account, state, { path, body, connection -> BackendClient.request(path, body, connection) },
                { token.isNotEmpty() && token == BackendClient.token }, { level -> sidebar?.visibility = if (level == 2) View.VISIBLE else View.GONE },
                { folders[kind] = it }, {}, { organizeFolders(kind) }, { advancedSearch(kind) },
                { play(kind, it) }, { series, episode, queue -> playEpisode(series, episode, queue) },
                { FavoriteLibrary.toggle(this, account, kind, it) },
                catalogue = { body, connection, valid -> DeviceVodLibrary.load(this, kind, body, connection, valid, BackendClient::request) },
                progressiveCatalogue = { body, connection, valid, observer -> DeviceVodLibrary.load(this, kind, body, connection, valid, observer, BackendClient::request) })
        }
        (view.parent as? ViewGroup)?.removeView(view)
        browser = view
        withSidebar(kind, kind, view)
        view.setActive(true)
    }

    private fun closeBrowsers() {
        browsers.values.forEach { it.close() }
        browsers.clear(); states.clear(); folders.clear(); browser = null
        // Connections are cut and the search generation bumped, so pending loads and searches
        // stop.
        favoritesConnection.getAndSet(null)?.disconnect()
        searchGeneration++; searchConnection.getAndSet(null)?.disconnect()
    }

    private fun play(kind: String, item: JSONObject) {
        // Opening a title records it in the recents first.
        VodRecents.record(this, contentAccount, kind, item)
        startActivity(Intent(this, PlayerActivity::class.java).putExtra("streamKind", kind)
            .putExtra("id", VodPresentation.id(kind, item)).putExtra("title", item.optString("name"))
            .putExtra("extension", item.optString("container_extension", "mp4"))
            .putExtra("categories", JSONArray(ContentAccess.ids(item)).toString())
            .putExtra("accountScope", contentAccount))
    }

    private fun playEpisode(series: JSONObject, episode: JSONObject, queue: String) {
        VodRecents.record(this, contentAccount, "series", series)
        startActivity(Intent(this, PlayerActivity::class.java).putExtra("streamKind", "series")
            .putExtra("id", episode.optString("id")).putExtra("title", episode.optString("title", series.optString("name")))
            .putExtra("extension", episode.optString("container_extension", "mp4")).putExtra("queue", queue)
            .putExtra("categories", JSONArray(ContentAccess.ids(series)).toString())
            .putExtra("accountScope", contentAccount))
    }

    /** "Organiser les dossiers": move, hide or show each folder, or start again. */
    private fun organizeFolders(kind: String) {
        val account = contentAccount
        // The Ref holders are shared with FolderButtonsUpdate, so the companion updater sees the
        // current selection and order.
        val names = ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice)
        val list = ListView(this).apply { adapter = names; choiceMode = ListView.CHOICE_MODE_SINGLE }
        val changed = Ref.BooleanRef()
        val selected = Ref.ObjectRef<String?>()
        val ordered = Ref.ObjectRef<List<JSONObject>>().apply { element = emptyList() }
        val up = GoldUi.button(this, "Monter") {}
        val down = GoldUi.button(this, "Descendre") {}
        val hide = GoldUi.button(this, "Masquer / afficher") {}
        val update = FolderButtonsUpdate(this, changed, selected, up, down, hide, ordered)
        fun reload() {
            // The list also holds hidden folders, so they can be shown again.
            ordered.element = FolderPreferences.sorted(this, account, kind, folders[kind].orEmpty(), showHidden = true)
            names.clear()
            names.addAll(ordered.element.map { it.optString("category_name") + if (FolderPreferences.isHidden(this, account, kind, it.optString("category_id"))) " · masqué" else "" })
            // The check mark follows the selected folder after a move.
            list.setItemChecked(ordered.element.indexOfFirst { it.optString("category_id") == selected.element }, true)
            update()
        }
        list.setOnItemClickListener { _, _, position, _ -> selected.element = ordered.element[position].optString("category_id"); update() }
        // Each move is saved at once and marked as a change for when the dialog closes.
        up.setOnClickListener { selected.element?.let { FolderPreferences.move(this, account, kind, folders[kind].orEmpty(), it, -1); changed.element = true; reload() } }
        down.setOnClickListener { selected.element?.let { FolderPreferences.move(this, account, kind, folders[kind].orEmpty(), it, 1); changed.element = true; reload() } }
        hide.setOnClickListener { selected.element?.let { FolderPreferences.toggleHidden(this, account, kind, it); changed.element = true; reload() } }
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL; listOf(up, down, hide).forEach { addView(it, LinearLayout.LayoutParams(0, dp(44), 1f)) } })
            addView(list, LinearLayout.LayoutParams(-1, dp(320)))
        }
        reload()
        AlertDialog.Builder(this).setTitle("Organiser les dossiers").setView(body)
            .setNeutralButton("Réinitialiser") { _, _ -> FolderPreferences.reset(this, account, kind); browsers[kind]?.preferencesChanged() }
            .setPositiveButton("Terminé", null)
            .setOnDismissListener { if (changed.element) browsers[kind]?.preferencesChanged() }.show()
    }

    /** "Acteur / année": titles of this kind by actor and year, each opening its sheet. */
    private fun advancedSearch(kind: String) {
        val actor = GoldUi.field(this, "Acteur ou actrice")
        val year = GoldUi.field(this, "Année (ex. 2019)")
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(16), dp(8), dp(16), 0); addView(actor); addView(year) }
        AlertDialog.Builder(this).setTitle("Acteur / année").setView(box).setNegativeButton("Annuler", null)
            .setPositiveButton("Rechercher") { _, _ ->
                val wanted = VodSearchCriteria(actor = actor.text.toString().trim(), year = year.text.toString().trim())
                // Both fields blank: nothing is searched.
                if (wanted.actor.isBlank() && wanted.year.isBlank()) return@setPositiveButton
                val expected = token
                status.text = "Recherche par acteur ou année…"
                worker.execute {
                    val result = runCatching {
                        // Catalogue lists rarely carry the cast or the year: each title's sheet
                        // tells them, once per scope.
                        val valid = { token == expected }
                        val body = JSONObject().put("action", if (kind == "movie") "get_vod_streams" else "get_series")
                        // Only the first 400 titles get their sheet read.
                        val known = DeviceVodLibrary.load(this, kind, body, null, valid, BackendClient::request).use { rows ->
                            rows.take(400).mapNotNull { item ->
                                if (!valid()) throw CancellationException()
                                val id = VodPresentation.id(kind, item)
                                val key = "${CatalogCache.scope()}|$kind:$id"
                                (facts[key] ?: runCatching {
                                    val sheet = BackendClient.request("/api/metadata", JSONObject().put("kind", kind).put("id", id))
                                    VodMetadata.fact(ProviderInfoSummary.read(java.io.StringReader(sheet), kind == "series"))
                                }.getOrNull()?.also { facts[key] = it })?.let { id to it }
                            }
                        }
                        // Actor ids are filled only when an actor was typed; year ids need the
                        // exact text, so "2019" matches only a fact year of "2019".
                        val criteria = wanted.copy(
                            actorIds = known.filter { wanted.actor.isNotBlank() && ActorNames.matches(it.second.cast, wanted.actor) }.map { it.first }.toSet(),
                            yearIds = known.filter { it.second.year == wanted.year }.map { it.first }.toSet(),
                        )
                        DeviceVodLibrary.search(this, kind, criteria, null, valid, BackendClient::request).use { it.toList() }
                    }
                    runOnUiThread {
                        if (token != expected) return@runOnUiThread
                        result.onSuccess { found ->
                            status.text = "${found.size} titre(s) · ${listOf(wanted.actor, wanted.year).filter(String::isNotBlank).joinToString(" · ")}"
                            showResults("Acteur / année", found.map { GlobalSearchHit(kind, it) })
                        }.onFailure { status.text = it.message ?: "Recherche impossible." }
                    }
                }
            }.show()
    }

    private fun showResults(title: String, hits: List<GlobalSearchHit>) {
        val labels = hits.map { "${if (it.kind == "series") "Série" else "Film"} · ${it.item.optString("name")}" }
        AlertDialog.Builder(this).setTitle(title)
            .apply { if (hits.isEmpty()) setMessage("Aucun titre trouvé.") else setItems(labels.toTypedArray()) { _, which -> openHit(hits[which]) } }
            .setNegativeButton("Fermer", null).show()
    }

    private fun openHit(hit: GlobalSearchHit) {
        // Hits of a kind outside this edition open nothing.
        if (!AppEdition.allows(hit.kind)) return
        ContentAccess.run(this, hit.kind, hit.item) {
            // A series opens in the séries browser at its page; any other kind plays at once.
            VodDetails.show(this, hit.kind, hit.item, { if (hit.kind == "series") { openBrowser("series"); browser?.run { hideMenus(); openSeries(it) } } else play(hit.kind, it) },
                { FavoriteLibrary.toggle(this, contentAccount, hit.kind, it) })
        }
    }

    // ---- Favourites ------------------------------------------------------------------------

    private fun favoriteRows(kind: String): List<JSONObject> {
        val ids = FavoriteLibrary.ids(this, contentAccount)
        // Stored records are shown only while their key is still among the favourite ids.
        return FavoriteLibrary.stored(this, contentAccount, kind).filter { FavoriteLibrary.key(kind, it) in ids }
    }

    private fun openFavorites(kind: String = AppEdition.defaultKind) {
        browser?.setActive(false); browser = null
        val view = FavoritesScreen(this, CatalogCards(this), kind, ::favoriteRows, { openFavorites(it) },
            { itemKind, item -> openHit(GlobalSearchHit(itemKind, item)) },
            { itemKind, item -> FavoriteLibrary.toggle(this, contentAccount, itemKind, item) })
        favorites = view
        withSidebar("favorites", "", view)
        // Recovery runs for the tab the screen starts on.
        recoverFavorites(view.selected)
    }

    /** Favourites whose catalogue record is missing here (synced from another device) are looked up in the catalogue. */
    private fun recoverFavorites(kind: String) {
        // Only films and séries can be looked up in a catalogue.
        if (kind != "movie" && kind != "series") return
        val ids = FavoriteLibrary.ids(this, contentAccount).filter { it.startsWith("$kind:") }.toSet()
        // Runs only when ids outnumber the stored rows. Example: 5 ids with 3 rows starts a
        // recovery, and 3 with 3 does not.
        if (ids.size <= favoriteRows(kind).size) return
        val epoch = recoveryGeneration; val expected = token; val account = contentAccount; val revision = BackendClient.revision
        // The session is captured so a later sign-in, account, profile or route change stops this
        // recovery.
        val valid = RecoverFavoritesRowsValid(this, epoch, expected, account, revision)
        worker.execute {
            // Failures, cancellation included, are dropped silently.
            runCatching {
                val body = JSONObject().put("action", if (kind == "movie") "get_vod_streams" else "get_series")
                // Every connection goes through keepFavoritesConnection, which cuts and cancels a
                // stale recovery.
                DeviceVodLibrary.load(this, kind, body, FavoritesRecoveryConnection(this, epoch, expected, account, revision), valid, BackendClient::request).use { rows ->
                    FavoriteLibrary.remember(this, account, kind, rows.favorites(ids))
                }
                runOnUiThread { if (valid()) favorites?.refresh() }
            }
        }
    }

    // ---- Search ----------------------------------------------------------------------------

    private fun openSearch() {
        val field = GoldUi.field(this, "Titre, chaîne ou programme")
        AlertDialog.Builder(this).setTitle("Recherche").setView(field).setNegativeButton("Annuler", null)
            .setPositiveButton("Rechercher") { _, _ -> globalSearch(field.text.toString().trim()) }.show()
    }

    private fun globalSearch(term: String) {
        // Terms shorter than 2 characters are refused.
        if (term.length < 2) { status.text = "Saisissez au moins 2 caractères."; return }
        // Bumped before cutting the old connection, so the older search counts as replaced.
        val generation = ++searchGeneration
        searchConnection.getAndSet(null)?.disconnect()
        val expected = token; val account = contentAccount
        val progress = TvStyle.label(this, "Recherche de « $term »…", 14f)
        searchProgress = progress
        status.text = progress.text
        // The search stays valid while it is the newest one and the token is unchanged.
        val run = GlobalSearchRun(this, account, term, { path, body, connection -> BackendClient.request(path, body, connection) },
            { generation == searchGeneration && token == expected }, SearchConnectionWatch(this, generation, expected, account, term),
            catalogue = { kind, body, connection, valid -> DeviceVodLibrary.load(this, kind, body, connection, valid, BackendClient::request) })
        val report = SearchStepReport(this, term, expected, account, JSONObject(), JSONObject(), JSONObject(), "Recherche · ", false, "")
        worker.execute {
            val result = runCatching { run.catalogs(report); run.snapshot() }
            runOnUiThread {
                // Results of a replaced search, or from another session, are not shown.
                if (generation != searchGeneration || token != expected) return@runOnUiThread
                searchProgress = null
                result.onSuccess { snapshot ->
                    status.text = "${snapshot.count} résultat(s) pour « $term »" + if (snapshot.failures.isEmpty()) "" else " · certaines rubriques n’ont pas répondu"
                    showResults("Recherche · $term", AppEdition.kinds.flatMap { snapshot.hits[it].orEmpty() })
                }.onFailure { if (it !is CancellationException) status.text = it.message ?: "Recherche impossible." }
            }
        }
    }

    // ---- Settings --------------------------------------------------------------------------

    private fun openSettings(category: String = "account") {
        browser?.setActive(false); browser = null
        // Closing the settings screen returns home.
        val view = SettingsScreen(this, category, SettingsMenuOptions(this), SettingsMenuAction(this), {}) { showHome() }
        settings = view
        withSidebar("settings", "", view)
    }

    fun settingsOptions(category: String): List<SettingsOption> = when (category) {
        "account" -> listOf(
            SettingsOption("accounts", "Mon compte", SubscriptionDisplay.text(BackendClient.subscription)),
            SettingsOption("family", "Profils familiaux", "Profil actuel : ${FamilyStore.label(this)}"),
            SettingsOption("parental", "Contrôle parental", if (ParentalControl.enabled(this, contentAccount)) "Code actif" else "Aucun code"),
            SettingsOption("logout", "Se déconnecter", "Le compte reste enregistré sur l’appareil."),
        )
        "playback" -> listOf(
            SettingsOption("engine", "Lecteur intégré", PlayerChoice.label(this, contentAccount)),
            SettingsOption("mode", "Mode de lecture", if (PlaybackMode.compatibility(this, contentAccount)) "Compatibilité" else "Standard"),
            SettingsOption("autonext", "Épisode suivant automatique", if (PlaybackPreferences.autoNext(this, contentAccount)) "Activé" else "Désactivé"),
        )
        "catalog" -> listOfNotNull(
            SettingsOption("folders", "Réinitialiser les dossiers", "Ordre et dossiers masqués des films et des séries"),
            SettingsOption("history", "Effacer l’historique des chaînes", "Chaînes récemment regardées").takeIf { AppEdition.allows("live") },
            SettingsOption("resume", "Effacer les reprises de lecture", "Positions enregistrées des films et épisodes"),
        )
        "support" -> listOf(
            SettingsOption("support", "Assistance", "Vos demandes et leurs réponses"),
            SettingsOption("contact", "Assistance / renouvellement", "Contacter le service"),
            SettingsOption("reminders", "Rappels", if (ReminderCenter.enabled(this, contentAccount)) "Activés" else "Désactivés"),
        ) + if (AppEdition.allows("live")) listOf(SettingsOption("programmes", "Rappels de programmes", "Programmes à venir que vous suivez")) else emptyList()
        else -> listOf(
            SettingsOption("network", "Test du réseau", "Latence, débit descendant et montant"),
            SettingsOption("device", "Diagnostic de l’appareil", "Vérifier et transmettre un rapport"),
            SettingsOption("updates", "Mises à jour", "Rechercher une nouvelle version"),
        )
    }

    fun settingsAction(id: String) {
        val account = contentAccount
        // Refreshes the settings list after a change.
        val done = { settings?.refresh(); Unit }
        when (id) {
            "accounts" -> openAccounts()
            "family" -> FamilyStore.choose(this) { profileChanged() }
            "parental" -> parentalSettings()
            "logout" -> signOut()
            "engine" -> PlayerChoice.choose(this, account, done)
            "mode" -> PlaybackMode.choose(this, account, done)
            "autonext" -> { PlaybackPreferences.setAutoNext(this, account, !PlaybackPreferences.autoNext(this, account)); done() }
            "folders" -> { listOf("movie", "series").forEach { FolderPreferences.reset(this, account, it) }; status.text = "Dossiers réinitialisés." }
            "history" -> { TvHistory.clear(this, account); status.text = "Historique des chaînes effacé." }
            "resume" -> { PlaybackProgressStore.clear(this); status.text = "Reprises de lecture effacées." }
            "support" -> openSupport()
            "contact" -> AppOptions.support(this)
            "reminders" -> ReminderCenter.settings(this, account, done)
            "programmes" -> ReminderCenter.programmes(this, account)
            "network" -> startActivity(Intent(this, DiagnosticsActivity::class.java))
            "device" -> startActivity(Intent(this, DeviceDiagnosticsActivity::class.java))
            "updates" -> startActivity(Intent(this, UpdatesActivity::class.java))
        }
    }

    private fun profileChanged() {
        // Without a readable active profile nothing changes.
        val root = runCatching { book.active()?.optString("account") }.getOrNull() ?: return
        // Browsers close because their catalogue belongs to the previous profile's scope.
        closeBrowsers()
        contentAccount = FamilyStore.scope(this, root)
        ParentalSession.attach(contentAccount)
        // Favourites recoveries begun under the old profile become stale.
        recoveryGeneration++
        openSettings("account")
    }

    private fun parentalSettings() {
        val account = contentAccount
        val enabled = ParentalControl.enabled(this, account)
        // With a code set, the menu opens once the code is given; a session already unlocked is not asked again.
        if (enabled && !ParentalSession.allowed(account)) return ContentAccess.unlock(this, "Code parental actuel") { parentalSettings() }
        // The menu holds four entries with a code and one without.
        val items = if (enabled) arrayOf("Changer le code", "Rubriques protégées", "Dossiers protégés", "Supprimer le code") else arrayOf("Définir un code")
        AlertDialog.Builder(this).setTitle("Contrôle parental").setItems(items) { _, which ->
            when {
                // Index 0 is "Changer le code" or "Définir un code", so both set a new PIN.
                which == 0 -> askPin { ParentalControl.setPin(this, account, it); settings?.refresh() }
                which == 1 -> {
                    val kinds = AppEdition.kinds.toTypedArray()
                    val chosen = ParentalControl.selected(this, account).toMutableSet()
                    AlertDialog.Builder(this).setTitle("Rubriques protégées")
                        .setMultiChoiceItems(kinds.map { FavoriteLibrary.sections.toMap()[it] ?: it }.toTypedArray(), kinds.map { it in chosen }.toBooleanArray()) { _, index, on ->
                            if (on) chosen += kinds[index] else chosen -= kinds[index]
                        }.setPositiveButton("Enregistrer") { _, _ -> ParentalControl.setProtected(this, account, chosen) }.show()
                }
                which == 2 -> protectFolders(account)
                else -> ContentAccess.run(this, AppEdition.defaultKind, JSONObject()) { ParentalControl.disable(this, account); settings?.refresh() }
            }
        }.setNegativeButton("Fermer", null).show()
    }

    /** "Dossiers protégés": a kind, then its folders by name, each ticked or unticked. */
    private fun protectFolders(account: String) {
        // Replay is left out of folder protection.
        val kinds = AppEdition.kinds.filter { it != "replay" }
        val labels = FavoriteLibrary.sections.toMap()
        AlertDialog.Builder(this).setTitle("Dossiers protégés").setItems(kinds.map { labels[it] ?: it }.toTypedArray()) { _, which ->
            val kind = kinds[which]
            // Live and movie have their own category actions; every other kind uses the séries
            // one.
            val action = mapOf("live" to "get_live_categories", "movie" to "get_vod_categories")[kind] ?: "get_series_categories"
            worker.execute {
                val result = runCatching { JSONArray(CatalogCache.request(this, JSONObject().put("action", action), false, null)) }
                runOnUiThread {
                    result.onSuccess { array ->
                        val folders = (0 until array.length()).mapNotNull(array::optJSONObject)
                        AlertDialog.Builder(this).setTitle(labels[kind] ?: kind).setMultiChoiceItems(folders.map { it.optString("category_name") }.toTypedArray(),
                            folders.map { ParentalControl.folderProtected(this, account, kind, it.optString("category_id")) }.toBooleanArray()) { _, index, _ ->
                            ParentalControl.toggleFolder(this, account, kind, folders[index].optString("category_id"))
                        }.setPositiveButton("Terminé", null).show()
                    }.onFailure { status.text = it.message ?: "Dossiers indisponibles." }
                }
            }
        }.setNegativeButton("Fermer", null).show()
    }

    private fun askPin(done: (String) -> Unit) {
        val field = GoldUi.field(this, "Nouveau code (4 à 8 chiffres)", true)
        AlertDialog.Builder(this).setTitle("Code parental").setView(field).setNegativeButton("Annuler", null)
            .setPositiveButton("Enregistrer") { _, _ ->
                val pin = field.text.toString()
                // An invalid PIN shows a toast and leaves the code unchanged.
                if (ParentalControl.validPin(pin)) done(pin) else Toast.makeText(this, "Le code compte 4 à 8 chiffres.", Toast.LENGTH_LONG).show()
            }.show()
    }

    // ---- Back ------------------------------------------------------------------------------

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Back acts on key up only; key down is swallowed so one press never acts twice.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) { goBack(); return true }
        if (event.keyCode == KeyEvent.KEYCODE_BACK) return true
        return super.dispatchKeyEvent(event)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() = goBack()

    private fun goBack() {
        when {
            browser?.back() == true -> Unit
            // From these screens back goes home while signed in; anywhere else it closes the
            // activity.
            currentScreen in setOf("movie", "series", "live", "replay", "programs", "favorites", "settings", "accounts") && token.isNotEmpty() -> showHome()
            else -> finish()
        }
    }

    companion object {
        /**
         * Request code for the pairing activity, matched in onActivityResult.
         */
        private const val PAIRING = 7

        /** Keeps a favourites-recovery connection so it can be cut, and refuses one for a stale recovery. */
        @JvmStatic fun keepFavoritesConnection(activity: MainActivity, epoch: Int, token: String, account: String, revision: String, connection: HttpURLConnection?) {
            // Stored before the check, so closeBrowsers can cut it; a null connection clears the
            // slot.
            activity.favoritesConnection.set(connection)
            // A stale recovery disconnects its connection and throws, which aborts the catalogue
            // load.
            if (connection != null && !recoverFavoritesValid(activity, epoch, token, account, revision)) { connection.disconnect(); throw CancellationException() }
        }

        /** Keeps a global-search connection so a newer search can cut it. */
        @JvmStatic fun keepSearchConnection(activity: MainActivity, generation: Int, token: String, account: String, term: String, connection: HttpURLConnection?) {
            activity.searchConnection.set(connection)
            // The search is stale once a newer one started or the token or account changed.
            if (connection != null && (generation != activity.searchGeneration || activity.token != token || activity.contentAccount != account)) {
                connection.disconnect(); throw CancellationException("Recherche « $term » remplacée.")
            }
        }

        /** Shows a global-search progress step while that search is still the current one. */
        @JvmStatic fun showSearchStep(activity: MainActivity, term: String, token: String, account: String, request: JSONObject, limits: JSONObject, state: JSONObject, prefix: String, replay: Boolean, suffix: String, text: String) {
            activity.runOnUiThread {
                if (activity.token != token || activity.contentAccount != account) return@runOnUiThread
                // The step is recorded in state before the text is shown.
                state.put("term", term).put("step", text).put("replay", replay)
                activity.searchProgress?.text = "$prefix$text$suffix"
                activity.status.text = "$prefix$text$suffix"
            }
        }

        /** Refreshes the folder organiser's buttons for the selected folder. */
        @JvmStatic fun updateFolderButtons(activity: MainActivity, changed: Ref.BooleanRef, selected: Ref.ObjectRef<*>, up: Button, down: Button, hide: Button, ordered: Ref.ObjectRef<*>) {
            val id = selected.element as? String
            val list = (ordered.element as? List<*>).orEmpty().filterIsInstance<JSONObject>()
            val index = list.indexOfFirst { it.optString("category_id") == id }
            // Example: with 3 folders and index 2, up is enabled and down is not, since 0 until 2
            // excludes 2; with no selection (index -1) all three buttons are off.
            up.isEnabled = index > 0
            down.isEnabled = index in 0 until list.lastIndex
            hide.isEnabled = index >= 0
            if (changed.element) activity.status.text = "Ordre des dossiers modifié."
        }

        /**
         * A recovery counts only while the activity is alive and its generation, token, account
         * and route revision still match.
         */
        @JvmStatic fun recoverFavoritesValid(activity: MainActivity, epoch: Int, token: String, account: String, revision: String): Boolean =
            !activity.isDestroyed && activity.recoveryGeneration == epoch && activity.token == token &&
                activity.contentAccount == account && BackendClient.revision == revision
    }
}
