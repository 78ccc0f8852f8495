package com.torlanor.player

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

/**
 * The built-in player: films and episodes from /api/play (resumed where they stopped), trailers
 * and other direct links from the "url" extra, and live channels; EnginePlayer does the playing.
 */
class PlayerActivity : Activity() {
    private val handler = Handler(Looper.getMainLooper())
    private val launcher = PlaybackLauncher()
    private val tracks = VodTrackDefaults()
    private lateinit var player: EnginePlayer
    private lateinit var controls: PlaybackControls
    private lateinit var chrome: PlayerChrome
    private lateinit var frame: FrameLayout
    private val title by lazy { TvStyle.label(this, "", 18f).apply { setTextColor(TvStyle.GOLD) } }
    private val message by lazy { TvStyle.label(this, "", 16f).apply { gravity = Gravity.CENTER } }
    private val engineButton by lazy { TvStyle.action(this, "") { chooseEngine() } }
    private var kind = ""
    private var id = ""
    private var extension = ""
    private var account = ""
    private var queue = JSONArray()
    private var index = 0
    private var resume = 0L
    private var lastSaved = 0L
    private var url = ""
    private var agent = ""
    private var direct: String? = null
    private var buffer: StreamBufferSession? = null
    private val clock = BufferedClock()
    private var previous: JSONObject? = null
    private val rates = listOf(1f, 1.25f, 1.5f, 2f, 0.75f)
    private val ticker = object : Runnable {
        override fun run() {
            if (isFinishing) return
            val session = buffer
            if (session != null) {
                val range = session.range
                val position = clock.position(player.time)
                session.position(position)
                controls.update(position, range.end - range.start, player.isPlaying, true, session.live, player.rate, true, range.start)
            } else controls.update(player.time, player.length, player.isPlaying, player.isSeekable, kind == "live", player.rate)
            if (player.isPlaying && System.currentTimeMillis() - lastSaved > 10_000L) save()
            handler.postDelayed(this, 500L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        kind = intent.getStringExtra("streamKind").orEmpty()
        id = intent.getStringExtra("id").orEmpty()
        extension = intent.getStringExtra("extension").orEmpty()
        account = intent.getStringExtra("accountScope").orEmpty()
        queue = runCatching { JSONArray(intent.getStringExtra("queue")) }.getOrDefault(JSONArray())
        title.text = intent.getStringExtra("title").orEmpty()
        direct = intent.getStringExtra("url")
        controls = PlaybackControls(this, { onBackPressed() }, ::toggle, ::jump, ::speed, ::start,
            ::seek, { chrome.hold(it) }, ::chooseTracks, ::next, ::chooseMode, ::chooseChannel,
            { previous?.let(::tune) }, { buffer?.let { replay(it, it.range.livePosition()) } })
        controls.connectPlayerChoice(engineButton)
        controls.setNextAvailable(EpisodeSequence.get(queue, index + 1) != null)
        val header = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; setPadding(24, 12, 24, 12)
            addView(title, LinearLayout.LayoutParams(0, -2, 1f)); addView(engineButton)
        }
        frame = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        frame.addView(header, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))
        frame.addView(message, FrameLayout.LayoutParams(-1, -2, Gravity.CENTER))
        frame.addView(controls, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        chrome = PlayerChrome(header, controls, handler) { player.isPlaying }
        setContentView(frame)
        createPlayer()
        start()
        handler.post(ticker)
    }

    private fun createPlayer() {
        player = EnginePlayer(this, PlayerChoice.engine(this, account))
        player.setEventListener(::event)
        frame.addView(player.view, 0, FrameLayout.LayoutParams(-1, -1))
        engineButton.text = "Lecteur : ${PlayerChoice.label(this, account)}"
    }

    /** Asks /api/play for the title's address, or plays the given link. */
    private fun start() {
        chrome.show()
        direct?.let { return open(it, NetworkIdentity.effective(intent.getStringExtra("userAgent"))) }
        resume = PlaybackProgressStore.read(this, account, kind, id)
        message.text = "Ouverture…"
        val body = JSONObject().put("kind", kind).put("id", id).put("compatibility", PlaybackMode.compatibility(this, account))
            .put("category_ids", JSONArray(intent.getStringExtra("categories") ?: "[]"))
        if (extension.isNotEmpty()) body.put("extension", extension)
        launcher.launch("$kind:$id", { connection -> BackendClient.request("/api/play", body, connection) }, { reply ->
            val data = JSONObject(reply)
            open(data.getString("url"), data.optString("user_agent", NetworkIdentity.DEFAULT))
        }) { error -> message.text = (error.message ?: "Lecture impossible.") + " · Réessayer"; chrome.hold(true) }
    }

    private fun open(address: String, userAgent: String) {
        url = address; agent = userAgent
        tracks.begin(kind, id)
        if (kind == "live" || kind == "replay") return timeShift(address, userAgent)
        player.open(address, userAgent, compatible(), Experience.buffer(this, account), false, tracks.mediaOptions())
    }

    /** Live channels and replays play through a local buffer; a stream it cannot hold plays directly. */
    private fun timeShift(address: String, userAgent: String) {
        buffer?.close()
        message.text = if (kind == "live") "Mise en mémoire du direct…" else "Mise en mémoire…"
        buffer = StreamBufferSession(cacheDir, address, userAgent, kind == "live", ready = { session, position ->
            runOnUiThread { if (buffer === session) replay(session, position) }
        }, failed = { session, text ->
            runOnUiThread {
                if (buffer !== session) return@runOnUiThread
                buffer = null; session.close()
                if ("lecture directe nécessaire" in text) player.open(address, userAgent, compatible(), Experience.buffer(this, account), false, tracks.mediaOptions())
                else { message.text = "$text · Réessayer"; chrome.hold(true) }
            }
        }).also { it.start() }
    }

    /** Plays the buffer from the given point of the channel's timeline. */
    private fun replay(session: StreamBufferSession, position: Long) {
        val start = runCatching { session.playback(position) }.getOrElse { message.text = it.message; return }
        clock.reset(start.position)
        player.open(start.url, agent, compatible(), Experience.buffer(this, account), true, tracks.mediaOptions())
        chrome.show()
    }

    private fun compatible() = PlaybackMode.compatibility(this, account) || Experience.software()

    private fun seek(position: Long) { buffer?.let { replay(it, position) } ?: run { player.time = position }; chrome.show() }

    private fun chooseChannel() {
        val channels = TvChannelSession.get(account)
        if (channels.isEmpty()) return
        chrome.hold(true)
        AlertDialog.Builder(this).setTitle("Chaînes").setItems(channels.map { it.optString("name") }.toTypedArray()) { _, which -> tune(channels[which]) }
            .setOnDismissListener { chrome.hold(false) }.show()
    }

    /** Changes channel; the one left becomes the previous channel. */
    private fun tune(channel: JSONObject) {
        if (channel.optString("stream_id") == id) return
        previous = JSONObject().put("stream_id", id).put("name", title.text)
        buffer?.close(); buffer = null; direct = null
        id = channel.optString("stream_id"); extension = ""
        title.text = channel.optString("name")
        player.stop()
        start()
    }

    private fun event(event: EngineEvent) {
        when (event.type) {
            259 -> message.text = "Chargement…"
            260 -> {
                message.text = ""
                if (resume > 0L) { player.time = resume; resume = 0L }
                chrome.hold(false)
            }
            261 -> chrome.show()
            265 -> ended()
            266 -> { message.text = "Lecture impossible · Réessayer"; chrome.hold(true) }
            276 -> {
                // The saved languages become the title's own choice, which applyTo then keeps.
                for (audio in listOf(true, false)) {
                    val choices = PlayerTrackSelector.choices(player, audio) + PlayerTrackChoice("-1", "Sans sous-titres")
                    if (!tracks.remembers(audio)) PlaybackPreferences.preferred(choices, PlaybackPreferences.track(this, account, audio))
                        ?.let { id -> tracks.choose(player, audio, choices.first { it.id == id }) }
                }
                tracks.applyTo(player)
            }
        }
    }

    private fun ended() {
        if (kind == "movie" || kind == "series") PlaybackProgressStore.finish(this, account, kind, id)
        if (kind == "series" && PlaybackPreferences.autoNext(this, account) && EpisodeSequence.get(queue, index + 1) != null) return next()
        message.text = "Lecture terminée"
        chrome.hold(true)
    }

    private fun save() {
        lastSaved = System.currentTimeMillis()
        if ((kind == "movie" || kind == "series") && player.length > 0L) PlaybackProgressStore.save(this, account, kind, id, player.time, player.length)
    }

    private fun toggle() { if (player.isPlaying) { player.pause(); save() } else player.play(); chrome.show() }

    private fun jump(offset: Long) {
        buffer?.let { session -> return replay(session, clock.position(player.time) + offset) }
        if (player.length > 0L) player.time = PlaybackMath.jump(player.time, player.length, offset)
        chrome.show()
    }

    private fun speed() { player.rate = rates[(rates.indexOf(player.rate) + 1) % rates.size]; chrome.show() }

    private fun next() {
        val episode = EpisodeSequence.get(queue, index + 1) ?: return
        save()
        index++
        id = episode.optString("id"); extension = episode.optString("extension")
        title.text = episode.optString("title")
        controls.setNextAvailable(EpisodeSequence.get(queue, index + 1) != null)
        player.stop()
        start()
    }

    private fun chooseTracks() {
        chrome.hold(true)
        val audio = PlayerTrackSelector.choices(player, true)
        val subtitles = listOf(PlayerTrackChoice("-1", "Sans sous-titres")) + PlayerTrackSelector.choices(player, false)
        val all = audio.map { true to it } + subtitles.map { false to it }
        if (audio.isEmpty() && subtitles.size == 1) { message.text = "Aucune piste proposée par ce flux."; chrome.hold(false); return }
        AlertDialog.Builder(this).setTitle("Audio / sous-titres")
            .setItems(all.map { (isAudio, choice) -> (if (isAudio) "Audio · " else "Sous-titres · ") + choice.title }.toTypedArray()) { _, which ->
                val (isAudio, choice) = all[which]
                if (tracks.choose(player, isAudio, choice)) PlaybackPreferences.saveTrack(this, account, isAudio,
                    if (choice.id == "-1") "off" else PlaybackPreferences.language(choice.title))
            }.setOnDismissListener { chrome.hold(false) }.show()
    }

    private fun chooseMode() = PlaybackMode.choose(this, account) { reopen() }

    private fun chooseEngine() = PlayerChoice.choose(this, account) { reopen() }

    /** Starts again on the chosen engine and mode, from the same point. */
    private fun reopen() {
        val position = player.time
        save()
        player.release(); frame.removeView(player.view)
        createPlayer()
        resume = position
        if (url.isNotEmpty()) open(url, agent) else start()
        // The controls take the reopened stream's state at once, not at the next tick.
        handler.removeCallbacks(ticker); ticker.run()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode != KeyEvent.KEYCODE_BACK && controls.visibility != View.VISIBLE) { chrome.show(); return true }
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_DOWN && controls.visibility != View.VISIBLE) { chrome.show(); return true }
        return super.dispatchTouchEvent(event)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { if (chrome.back()) finish() }

    override fun onPause() { save(); super.onPause() }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        chrome.stop(); launcher.close(); player.release(); buffer?.close()
        super.onDestroy()
    }
}
