/*
 * Runs a support inbox screen: the account's support requests are listed beside a pane that shows
 * one request's messages, with forms to reply, open a new request or attach one by tracking code.
 * Every network call goes through perform, which runs it on one worker thread and tags it with the
 * current generation. Its result reaches the UI thread only if that generation is still current
 * and the session still matches. cancel bumps the generation and drops the open connection, and a
 * 40-second watchdog marks a stuck generation as timed out. Unsent reply and form text, with their
 * nonces, survive recreation through the saved-instance bundle.
 */
package com.torlanor.player

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject

/**
 * Open so that request can be overridden; every other member is private.
 */
open class SupportActivity : Activity() {
    private lateinit var requests: ListView
    private lateinit var pane: FrameLayout
    private lateinit var feedback: TextView
    private lateinit var refresh: Button
    private lateinit var link: Button
    private lateinit var create: Button
    private lateinit var send: Button

    /**
     * Stays null when SupportClient fails to build in onCreate, which makes perform do nothing and
     * onStart skip the first load.
     */
    private var client: SupportClient? = null
    /**
     * Runs one network job at a time; the watchdog runs on its own thread so it can fire while the
     * worker is blocked in a call.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val watchdog = Executors.newSingleThreadScheduledExecutor()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Connection of the call in flight, published by the request callback so cancel and the
     * watchdog can disconnect it from another thread.
     */
    private val connection = AtomicReference<HttpURLConnection?>()
    /**
     * Bumped by cancel; each job and each client call remembers the value it started with and
     * counts as stale once it differs.
     */
    @Volatile private var generation = 0
    /**
     * Set by the watchdog to a generation that ran past 40 seconds, so checkGeneration reports a
     * timeout instead of a plain cancellation.
     */
    @Volatile private var expiredGeneration = -1

    private var account = ""
    private var username = ""
    /**
     * Backend token captured at creation; valid() fails once BackendClient.token changes.
     */
    private var expected = ""
    private var tickets = emptyList<JSONObject>()
    private var services = emptyList<JSONObject>()
    /**
     * Id of the request shown in the pane, 0 when none.
     */
    private var selected = 0L
    /**
     * busy is true while any job runs; writing is true only while a reply, creation or claim runs,
     * which locks the inputs and blocks further jobs.
     */
    private var busy = false
    private var writing = false
    @Volatile private var foreground = false

    private var newService = 0L
    private var newUser = ""
    private var newMessage = ""
    /**
     * Replaced only when the serialized form payload changes, so a retry of the same request sends
     * the same nonce.
     */
    private var newNonce = ""
    private var newPayload = ""
    /**
     * Reply draft per request id: the text, plus a nonce that is kept while the text is unchanged
     * and regenerated on each edit.
     */
    private val drafts = mutableMapOf<Long, Pair<String, String>>()
    private var threadId = 0L
    /**
     * JSON text of the messages last drawn, compared in showThread to skip rebuilding an unchanged
     * history.
     */
    private var renderedMessages = ""
    /**
     * Copies the open creation form into the new* fields; set only while that form exists.
     */
    private var captureForm: (() -> Unit)? = null
    private var form: AlertDialog? = null
    private var formFeedback: TextView? = null
    private var formSend: Button? = null
    /**
     * Inputs of the open dialog, which controls() enables or disables with writing.
     */
    private var formInputs = emptyList<View>()
    private var job: Future<*>? = null

    private lateinit var threadStatus: TextView
    private lateinit var history: ScrollView
    private lateinit var messages: LinearLayout
    private lateinit var reply: EditText

    /**
     * Rows come from the cached tickets list, so notifyDataSetChanged must follow any change to
     * tickets.
     */
    private val adapter = object : BaseAdapter() {
        override fun getCount() = tickets.size
        override fun getItem(position: Int) = tickets[position]
        override fun getItemId(position: Int) = tickets[position].optLong("id")
        override fun getView(position: Int, old: View?, parent: ViewGroup): View {
            val ticket = tickets[position]
            // Reuses the TextView the list hands back when there is one; otherwise it styles a new
            // one.
            val view = old as? TextView ?: label("", 14.0f).apply {
                setPadding(12.dpToPx(), 12.dpToPx(), 12.dpToPx(), 12.dpToPx())
                background = TvStyle.states(this@SupportActivity)
                maxLines = 6
                ellipsize = TextUtils.TruncateAt.END
                minHeight = 86.dpToPx()
            }
            // Unread state is read from SupportInbox each time a row is drawn; showThread marks a
            // thread read.
            val unread = if (SupportInbox.unread(this@SupportActivity, account, ticket)) " · Nouvelle réponse" else ""
            view.text = "#${ticket.optLong("id")} · ${ticket.optString("service")}\n${ticket.optString("status")}$unread\n${ticket.optString("message").take(100)}"
            // Activated marks the row that matches selected, which also switches its text to gold.
            view.isActivated = ticket.optLong("id") == selected
            view.setTextColor(if (view.isActivated) TvStyle.GOLD else Color.WHITE)
            return view
        }
    }

    /**
     * Reloads every 20 seconds while the screen is valid, skipping a round while a job runs or a
     * dialog is open, and reschedules itself each time until valid() fails.
     */
    private val poll = object : Runnable {
        override fun run() {
            if (!valid()) return
            if (!busy && form == null) reload()
            handler.postDelayed(this, 20_000)
        }
    }

    /**
     * Hook for the network call; the callback receives the connection being used, possibly null.
     */
    protected open fun request(path: String, body: JSONObject, connection: ((HttpURLConnection?) -> Unit)?) =
        BackendClient.request(path, body, connection)

    /**
     * True only while started, not finishing or destroyed, and while the backend token and
     * parental account are still those this screen was opened with.
     */
    private fun valid() = foreground && !isFinishing && !isDestroyed &&
        expected == BackendClient.token && account == ParentalSession.currentAccount()

    private fun Int.dpToPx() = TvStyle.dp(this@SupportActivity, this)
    private fun label(text: String, size: Float = 14f) = TvStyle.label(this, text, size)
    private fun button(text: String, action: () -> Unit) = TvStyle.action(this, text, action)
    private fun watch(edit: EditText, changed: () -> Unit) {
        edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = changed()
            override fun afterTextChanged(s: Editable?) = Unit
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DeviceUi.preferLandscape(this)
        // Leave when the current session no longer matches the account this screen was opened for.
        account = intent.getStringExtra("account") ?: ""; username = intent.getStringExtra("username") ?: ""; expected = BackendClient.token
        if (account.isBlank() || expected.isBlank() || account != ParentalSession.currentAccount()) {
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish(); return
        }
        // Restores state after recreation; without a bundle, newUser starts from the username
        // extra and the rest starts empty.
        selected = savedInstanceState?.getLong("selected") ?: 0L
        newService = savedInstanceState?.getLong("newService") ?: 0L
        newUser = savedInstanceState?.getString("newUser") ?: username
        newMessage = savedInstanceState?.getString("newMessage") ?: ""
        newNonce = savedInstanceState?.getString("newNonce") ?: ""
        newPayload = savedInstanceState?.getString("newPayload") ?: ""
        // Drafts were saved as a JSON object keyed by request id; a malformed entry stops the loop
        // inside runCatching and keeps the drafts read so far.
        savedInstanceState?.getString("replyDrafts")?.let { raw -> runCatching {
            val entries = JSONObject(raw)
            entries.keys().forEach { key -> val item = entries.getJSONObject(key); drafts[key.toLong()] = item.optString("text") to item.optString("nonce") }
        } }

        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(12.dpToPx(), 10.dpToPx(), 12.dpToPx(), 10.dpToPx()); setBackgroundColor(TvStyle.BG) }
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(button("‹ Retour") { finish() }, LinearLayout.LayoutParams(86.dpToPx(), 40.dpToPx()))
            addView(label("Assistance", 24f).apply { setTextColor(TvStyle.GOLD); setPadding(12.dpToPx(), 0, 0, 0) }, LinearLayout.LayoutParams(0, 40.dpToPx(), 1f))
            // Toolbar actions: reload the list, attach a request by code, or open the creation
            // form.
            refresh = button("Actualiser") { reload() }; link = button("Code de suivi") { claimRequest() }; create = button("Nouvelle demande") { newRequest() }
            listOf(refresh, link, create).forEach { addView(it, LinearLayout.LayoutParams(WRAP_CONTENT, 40.dpToPx()).apply { marginStart = 6.dpToPx() }) }
        })
        feedback = label("Vos demandes et les réponses de l’assistance", 12f).apply { setTextColor(TvStyle.MUTED); maxLines = 2; setPadding(0, 6.dpToPx(), 0, 6.dpToPx()) }
        root.addView(feedback)
        root.addView(LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            requests = ListView(this@SupportActivity).apply {
                adapter = this@SupportActivity.adapter; divider = null; dividerHeight = 6.dpToPx(); cacheColorHint = Color.TRANSPARENT; selector = ColorDrawable(Color.TRANSPARENT)
                contentDescription = "Vos demandes d’assistance"
                // Ignored while a write runs; otherwise open fetches the tapped request by id.
                setOnItemClickListener { _, _, position, _ -> if (!writing) open(tickets[position].optLong("id")) }
            }
            addView(requests, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
            pane = FrameLayout(this@SupportActivity).apply { setPadding(12.dpToPx(), 0, 0, 0) }
            addView(pane, LinearLayout.LayoutParams(0, MATCH_PARENT, 2f))
        }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        setContentView(root)
        placeholder("Sélectionnez une demande pour lire l’échange, ou créez une nouvelle demande.")

        // Each client call captures the generation current when it starts and checks it before the
        // call, once the connection is handed over, and after the call returns. A call from a
        // cancelled or timed-out job therefore throws instead of delivering a stale result.
        try { client = SupportClient(this, account) { path, body ->
            val token = generation; checkGeneration(token)
            request(path, body) { value ->
                if (value != null) {
                    // Published before the check so that cancel or the watchdog, racing with this
                    // callback, can still find and disconnect it.
                    connection.set(value)
                    try { checkGeneration(token) } catch (expired: Exception) {
                        // compareAndSet clears the slot only if no newer call has replaced it.
                        connection.compareAndSet(value, null); value.disconnect(); throw expired
                    }
                } else connection.set(null)
            }.also { checkGeneration(token) }
        } }
        catch (e: Exception) { feedback.text = e.message; refresh.isEnabled = false; create.isEnabled = false }
    }

    // Aborts a request whose generation timed out or was superseded.
    private fun checkGeneration(token: Int) {
        // A timed-out generation throws a timeout carrying a user-facing message, which perform's
        // failure branch shows while that generation is still current.
        if (token == expiredGeneration) throw SocketTimeoutException("Délai de connexion dépassé. Réessayez.")
        // Any other stale, invalid or interrupted state ends the call as a cancellation, which
        // perform then discards because the generation changed or valid() fails.
        if (token != generation || !valid() || Thread.currentThread().isInterrupted) throw CancellationException()
    }

    private fun placeholder(text: String) {
        // Resetting threadId and renderedMessages makes showThread rebuild the pane next time.
        threadId = 0L
        renderedMessages = ""
        pane.removeAllViews()
        pane.addView(label(text, 16f).apply { gravity = Gravity.CENTER }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    /**
     * Derives every button state from writing, busy, services and the shown thread's status; call
     * it after any of these change.
     */
    private fun controls() {
        refresh.isEnabled = !writing
        link.isEnabled = !writing
        create.isEnabled = !writing && services.isNotEmpty()
        if (threadId != 0L) {
            // threadStatus.tag holds the raw status, and a request marked Résolu cannot be
            // answered. send and reply exist only after showThread has built a pane, which is why
            // threadId is checked first.
            send.isEnabled = !busy && threadStatus.tag != "Résolu"
            reply.isEnabled = !writing && threadStatus.tag != "Résolu"
        }
        // Form Send is blocked by any job, including a background reload, while form inputs lock
        // only during writes.
        formSend?.isEnabled = !busy
        formInputs.forEach { it.isEnabled = !writing }
    }

    /**
     * Runs work on the worker and done on the UI thread. A new job first cancels the previous one,
     * but nothing starts while a write is in progress, so a reload or open never interrupts a
     * send. Results and errors are applied only if no later cancel happened and the session is
     * still valid.
     */
    private fun <T> perform(text: String, write: Boolean = false, work: () -> T, done: (T) -> Unit) {
        if (writing || !valid() || client == null) return
        cancel(); val token = generation; busy = true; writing = write; feedback.text = text; controls()
        job = worker.submit {
            // After 40 seconds, if this job is still current, marks its generation expired and
            // disconnects the open call so the next checkGeneration throws the timeout. Example: a
            // reply stuck for 40 s ends with the timeout text in feedback.
            val cancellation = watchdog.schedule({ if (token == generation) { expiredGeneration = token; connection.get()?.disconnect() } }, 40, TimeUnit.SECONDS)
            try {
                val result = work()
                runOnUiThread {
                    if (token == generation && valid()) {
                        busy = false; writing = false; feedback.text = ""; done(result); controls()
                    }
                }
            } catch (e: Exception) {
                runOnUiThread {
                    if (token == generation && valid()) {
                        busy = false
                        writing = false
                        // A 404 is reworded only for loads, since only reload's status text starts
                        // with Chargement; open and write failures show the exception message.
                        val message = if (e is BackendError && e.status == 404 && text.startsWith("Chargement")) {
                            "Mettez le panel à jour pour consulter les échanges d’assistance."
                        } else e.message ?: "Connexion impossible. Réessayez."
                        feedback.text = message
                        // Also shown in an open dialog, whose inputs keep their text for a retry.
                        formFeedback?.text = "$message Le texte est conservé pour réessayer."
                        controls()
                    }
                }
            } finally { cancellation.cancel(false) }
        }
    }

    /**
     * Invalidates every job and client call started so far: the counter bump makes their later
     * checks and UI callbacks stale, the connection is closed, and the worker thread is
     * interrupted.
     */
    private fun cancel() { generation++; connection.getAndSet(null)?.disconnect(); job?.cancel(true); job = null; busy = false; writing = false }

    /**
     * Result of one reload: the request list, the service list, and the selected thread if it
     * still exists.
     */
    private data class Snapshot(val rows: List<JSONObject>, val services: List<JSONObject>, val thread: JSONObject?)

    private fun reload() {
        /**
         * A running job, read or write, is never interrupted by a reload, so both the timer and
         * the Actualiser button wait for it.
         */
        if (busy) return
        /**
         * Captured on the UI thread before the work moves to the worker.
         */
        val requestedThread = selected
        perform("Chargement de l’assistance…", work = {
            val requests = client!!.list()
            val availableServices = runCatching { client!!.services() }.getOrDefault(services)
            Snapshot(requests, availableServices, requestedThread.takeIf { it != 0L }?.takeIf { current -> requests.any { it.optLong("id") == current } }?.let { client!!.get(it) })
        }, done = {
            tickets = it.rows
            services = it.services
            adapter.notifyDataSetChanged()
            if (it.thread != null) showThread(it.thread)
            else if (selected != 0L) { selected = 0L; placeholder("Cette demande a été supprimée de l’assistance.") }
            else if (tickets.isEmpty()) placeholder("Aucune demande pour ce compte sur cet appareil. Touchez Nouvelle demande pour contacter l’assistance.")
            if (services.isEmpty()) feedback.text = "Aucune gamme d’assistance disponible. L’administrateur peut les ajouter dans le panel."
        })
    }

    /**
     * Fetching a request cancels a running reload through perform's cancel.
     */
    private fun open(id: Long) = perform("Ouverture de la demande n°$id…", work = { client!!.get(id) }, done = { showThread(it) })

    /**
     * Builds the pane only when a different request is shown, then updates status and messages in
     * place, so repeated polls keep the reply field and its text.
     */
    private fun showThread(thread: JSONObject) {
        selected = thread.optLong("id")
        SupportInbox.markRead(this, account, thread)
        if (threadId != selected) {
            threadId = selected
            renderedMessages = ""
            pane.removeAllViews()
            pane.addView(LinearLayout(this@SupportActivity).apply {
                orientation = LinearLayout.VERTICAL
                threadStatus = label("", 17f).apply { setTextColor(TvStyle.GOLD); maxLines = 2 }
                addView(threadStatus)
                history = ScrollView(this@SupportActivity)
                messages = LinearLayout(this@SupportActivity).apply { orientation = LinearLayout.VERTICAL }
                history.addView(messages)
                addView(history, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
                addView(LinearLayout(this@SupportActivity).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    reply = TvStyle.field(this@SupportActivity, "Votre réponse").apply { isSingleLine = false; minLines = 2; maxLines = 3; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE; filters = arrayOf(InputFilter.LengthFilter(2_000))
                        // Each edit stores the text under the shown id. The nonce is kept only
                        // when the text equals the stored one, so re-setting the same text keeps
                        // it and any change draws a new nonce.
                        setText(drafts[selected]?.first.orEmpty()); watch(this) { val text = reply.text.toString(); val old = drafts[selected]; drafts[selected] = text to (if (old?.first == text) old.second else SupportInbox.nonce()) } }
                    send = button("Envoyer") { sendReply() }
                    addView(reply, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f)); addView(send, LinearLayout.LayoutParams(95.dpToPx(), 42.dpToPx()).apply { marginStart = 7.dpToPx() })
                })
            }, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        }
        threadStatus.text = "#${thread.optLong("id")} · ${thread.optString("service")} · ${thread.optString("status")}"
        threadStatus.tag = thread.optString("status")
        // Reply is closed for resolved requests, and the hint points to a new request instead.
        reply.isEnabled = thread.optString("status") != "Résolu"
        reply.hint = if (reply.isEnabled) "Votre réponse" else "Demande terminée · créez une nouvelle demande si nécessaire"
        val list = thread.optJSONArray("messages") ?: JSONArray()
        // Messages are redrawn only when their JSON differs from the last render, so a poll with
        // no new message leaves the view and scroll position alone.
        if (renderedMessages != list.toString()) {
            renderedMessages = list.toString(); messages.removeAllViews()
            // created is read as epoch seconds and shown in the device time zone; for example, 0
            // shows as 01/01 00:00 in UTC.
            val formatter = DateTimeFormatter.ofPattern("dd/MM HH:mm").withZone(ZoneId.systemDefault())
            for (i in 0 until list.length()) {
                val item = list.getJSONObject(i)
                messages.addView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(10.dpToPx(), 8.dpToPx(), 10.dpToPx(), 8.dpToPx()); background = TvStyle.states(context); addView(label("${if (item.optString("sender") == "admin") "Assistance" else "Vous"} · ${formatter.format(Instant.ofEpochSecond(item.optLong("created")))}", 12f).apply { setTextColor(TvStyle.GOLD) }); addView(label(item.optString("message"), 15f)) }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = 7.dpToPx() })
            }
            // Posted so the scroll uses the height after the new rows are laid out.
            history.post { history.scrollTo(0, messages.height) }
        }
        adapter.notifyDataSetChanged(); controls()
    }

    private fun sendReply() {
        // Blank or whitespace-only text is refused; the trimmed text is what gets sent.
        val message = reply.text.toString().trim(); if (message.isEmpty()) { reply.error = "Écrivez votre réponse."; return }
        // The draft's nonce is reused when present, so resending the same draft after a failure
        // sends the same nonce; the untrimmed text is stored to match the field.
        val id = selected; val old = drafts[id]; val nonce = old?.second ?: SupportInbox.nonce(); drafts[id] = reply.text.toString() to nonce
        perform("Envoi de votre réponse…", write = true, work = { client!!.reply(id, message, nonce) to client!!.list() }) { (thread, list) ->
            drafts.remove(id); reply.setText(""); drafts.remove(id); tickets = list; showThread(thread); feedback.text = "Votre réponse a été envoyée."
        }
    }

    private fun newRequest() {
        if (services.isEmpty() || writing) return
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(16.dpToPx(), 8.dpToPx(), 16.dpToPx(), 8.dpToPx()) }
        content.addView(label("Gamme du service"))
        val serviceChoice = GoldChoices.spinner(this).also {
            GoldChoices.set(it, services.map { service -> service.optString("name") })
            // Preselects the last chosen service id, else the one whose name matches the
            // serverName extra ignoring case, else the first.
            it.setSelection(services.indexOfFirst { service -> service.optLong("id") == newService }.let { found -> if (found >= 0) found else
                services.indexOfFirst { service -> service.optString("name").equals(intent.getStringExtra("serverName"), true) }.coerceAtLeast(0) })
        }
        content.addView(serviceChoice)
        val user = TvStyle.field(this, "Votre identifiant").apply { setText(newUser); filters = arrayOf(InputFilter.LengthFilter(256)) }; content.addView(user)
        val message = TvStyle.field(this, "Décrivez votre problème").apply { setText(newMessage); isSingleLine = false; minLines = 3; maxLines = 5; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE; filters = arrayOf(InputFilter.LengthFilter(2_000)) }; content.addView(message)
        content.addView(label("N’indiquez jamais votre mot de passe. Votre identifiant, votre gamme et ce message seront transmis à l’administrateur.", 12f))
        val feedback = label("", 13f).also { content.addView(it) }
        val inputs = listOf(serviceChoice, user, message)
        val snapshot = ScrollView(this).apply { addView(content) }
        // Copied so the spinner position maps into the list it was filled from, even if a reload
        // replaces services while the dialog is open.
        val frozenServices = services.toList()
        // Runs on Send, on dismiss and when state is saved, so typed text survives cancelling the
        // dialog or recreation.
        captureForm = {
            newService = frozenServices.getOrNull(serviceChoice.selectedItemPosition)?.optLong("id") ?: 0L
            newUser = user.text.toString()
            newMessage = message.text.toString()
        }
        val dialog = AlertDialog.Builder(this).setTitle("Nouvelle demande d’assistance").setView(snapshot).setNegativeButton("Annuler", null).setPositiveButton("Envoyer", null).create()
        form = dialog; formFeedback = feedback; formInputs = inputs
        // Any dismissal saves the fields and detaches the form from controls().
        dialog.setOnDismissListener { captureForm?.invoke(); captureForm = null; form = null; formSend = null; formFeedback = null; formInputs = emptyList() }
        dialog.setOnShowListener {
            val send = dialog.getButton(AlertDialog.BUTTON_POSITIVE); formSend = send
            send.setOnClickListener {
                captureForm?.invoke()
                // Checked on the captured values; the service falls back to 0 when nothing is
                // selected.
                if (newUser.isBlank() || newMessage.isBlank()) { feedback.text = "Renseignez votre identifiant et votre message."; return@setOnClickListener }
                val payload = JSONObject().put("service", newService).put("user", newUser.trim()).put("message", newMessage.trim()).toString()
                // Example: sending, failing and sending again unchanged keeps newNonce, while
                // editing the message first changes the payload and draws a new nonce.
                if (payload != newPayload) { newPayload = payload; newNonce = SupportInbox.nonce() }
                // Copied to locals so the worker uses the values fixed at the tap.
                val service = newService; val requester = newUser; val text = newMessage; val nonce = newNonce
                perform("Envoi de votre demande…", write = true, work = { client!!.create(service, requester, text, nonce).getLong("id").let { client!!.get(it) to client!!.list() } }) { (thread, list) ->
                    captureForm = null; dialog.dismiss(); newMessage = ""; newPayload = ""; newNonce = ""; tickets = list; showThread(thread); this@SupportActivity.feedback.text = "Votre demande n°${thread.optLong("id")} a été envoyée. Les réponses apparaîtront ici."
                }
            }
        }
        dialog.show()
    }

    /**
     * Attaches an existing request by tracking code; unlike the creation form, it keeps no text
     * across dismissal or recreation.
     */
    private fun claimRequest() {
        val content = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(16.dpToPx(), 8.dpToPx(), 16.dpToPx(), 8.dpToPx()) }
        content.addView(label("Pour retrouver une ancienne demande, saisissez le code de suivi fourni par votre administrateur. Les nouvelles demandes apparaissent automatiquement.", 14f))
        val token = TvStyle.field(this, "Code de suivi").also { content.addView(it) }
        val feedback = label("", 13f).also { content.addView(it) }
        val dialog = AlertDialog.Builder(this).setTitle("Rattacher une demande").setView(content).setNegativeButton("Annuler", null).setPositiveButton("Ouvrir", null).create()
        form = dialog; formFeedback = feedback; formInputs = listOf(token)
        dialog.setOnDismissListener { form = null; formSend = null; formFeedback = null; formInputs = emptyList() }
        dialog.setOnShowListener {
            val send = dialog.getButton(AlertDialog.BUTTON_POSITIVE); formSend = send
            send.setOnClickListener {
                val code = token.text.toString().trim(); if (code.isBlank()) { feedback.text = "Saisissez le code fourni par l’administrateur."; return@setOnClickListener }
                // Runs as a write, locking the form while the code is checked, then refreshes the
                // list and shows the claimed thread.
                perform("Récupération de la demande…", write = true, work = { client!!.claim(code) to client!!.list() }) { (thread, list) ->
                    dialog.dismiss(); tickets = list; showThread(thread); this@SupportActivity.feedback.text = "La demande a été ajoutée à votre boîte Assistance."
                }
            }
        }
        dialog.show()
    }

    override fun onStart() {
        super.onStart()
        // Set before reload, which needs valid() to be true.
        foreground = true
        // Starts the 20-second poll only when a client exists and the session still matches; each
        // start also loads once right away.
        if (client != null && valid()) {
            reload()
            handler.postDelayed(poll, 20_000)
        }
    }
    /**
     * Clearing foreground makes valid() false so late results are dropped, and cancel aborts the
     * running call; drafts and form text stay in memory.
     */
    override fun onStop() { foreground = false; handler.removeCallbacks(poll); cancel(); controlsIfReady(); super.onStop() }
    /**
     * onCreate can finish before the buttons exist, so controls() is skipped then.
     */
    private fun controlsIfReady() { if (::refresh.isInitialized) controls() }
    override fun onSaveInstanceState(out: Bundle) {
        // Copies an open creation form first so its current text is saved.
        captureForm?.invoke()
        out.putLong("selected", selected); out.putLong("newService", newService); out.putString("newUser", newUser); out.putString("newMessage", newMessage); out.putString("newNonce", newNonce); out.putString("newPayload", newPayload)
        // Drafts are stored as a JSON object keyed by id, the form onCreate reads back.
        val entries = JSONObject(); drafts.forEach { (id, value) -> entries.put(id.toString(), JSONObject().put("text", value.first).put("nonce", value.second)) }
        out.putString("replyDrafts", entries.toString()); super.onSaveInstanceState(out)
    }
    /**
     * Stops the job, closes any dialog, removes the poll and other posted messages, then
     * interrupts the worker and watchdog threads.
     */
    override fun onDestroy() { cancel(); form?.dismiss(); handler.removeCallbacksAndMessages(null); worker.shutdownNow(); watchdog.shutdownNow(); super.onDestroy() }
}
