/*
 * Shows the saved accounts as a TV-styled vertical screen and lets the user switch to one, open
 * its options or add one. The constructor builds the whole layout at once: a header with the add
 * and back actions, a hint, a feedback line, the list and a footer. Callers then push data through
 * show, which replaces the adapter's rows and rewrites the count message, or through error, which
 * only overwrites that message. Each row's buttons pass that row's account to the use or options
 * callback given at construction.
 */
package com.torlanor.player

import android.app.Activity
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

internal class AccountsScreen(
    private val activity: Activity,
    private val use: (SavedAccount) -> Unit,
    private val options: (SavedAccount) -> Unit,
    add: () -> Unit,
    close: () -> Unit
) : LinearLayout(activity) {
    /**
     * itemsCanFocus lets the buttons inside a row take focus rather than the row itself.
     * dividerHeight is set after divider = null because assigning the divider resets the height,
     * which would remove the 7 dp gap.
     */
    val list = ListView(activity).apply {
        divider = null; dividerHeight = TvStyle.dp(activity, 7); itemsCanFocus = true
        contentDescription = "Comptes enregistrés sur cet appareil"
    }
    val addButton = TvStyle.action(activity, "Ajouter un compte", add)
    /**
     * Starts empty and is filled only by show or error.
     */
    val feedback = TvStyle.label(activity, "", 13f).apply { setTextColor(TvStyle.GOLD) }
    /**
     * Snapshot read by the adapter; show replaces it as a whole rather than editing it.
     */
    private var rows: List<SavedAccount> = emptyList()
    private val adapter = object : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(position: Int): SavedAccount = rows[position]
        // The id comes from the account id's hash, so a row keeps the same id across refreshes
        // while its account id is unchanged.
        override fun getItemId(position: Int): Long = rows[position].id.hashCode().toLong()
        // The old view is ignored and a fresh row is built on every call, so no state from another
        // account can carry over.
        override fun getView(position: Int, old: View?, parent: ViewGroup): View {
            val account = rows[position]
            return LinearLayout(activity).apply {
                orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(12), dp(9), dp(9), dp(9)); minimumHeight = dp(86)
                // isActivated marks the current account so the state-based background can render
                // it differently.
                background = TvStyle.states(activity); isActivated = account.active
                addView(LinearLayout(activity).apply {
                    orientation = VERTICAL
                    addView(TvStyle.label(activity, account.label, 16f).apply {
                        setTextColor(if (account.active) TvStyle.GOLD else Color.WHITE); maxLines = 2
                        ellipsize = TextUtils.TruncateAt.END
                    })
                    addView(TvStyle.label(activity, "${account.serverName} · ${account.username}", 12f).apply {
                        setTextColor(TvStyle.MUTED); maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                    }, LayoutParams(-1, -2).apply { topMargin = dp(4) })
                    addView(TvStyle.label(activity, SubscriptionDisplay.text(account.subscription), 11f).apply {
                        setTextColor(TvStyle.MUTED); maxLines = 2
                    }, LayoutParams(-1, -2).apply { topMargin = dp(3) })
                }, LayoutParams(0, -2, 1f))
                // The active account's button reads "En cours" and is disabled, so use is never
                // triggered for the account already in use.
                addView(TvStyle.action(activity, if (account.active) "En cours" else "Utiliser") { use(account) }.apply {
                    isEnabled = !account.active
                    contentDescription = "Utiliser le compte ${account.label}"
                }, LayoutParams(dp(88), dp(40)).apply { marginStart = dp(8) })
                addView(TvStyle.action(activity, "Options") { options(account) }.apply {
                    contentDescription = "Options du compte ${account.label}"
                }, LayoutParams(dp(82), dp(40)).apply { marginStart = dp(7) })
            }
        }
    }
    init {
        orientation = VERTICAL; setBackgroundColor(TvStyle.BG); setPadding(dp(14), dp(10), dp(14), dp(8))
        addView(LinearLayout(activity).apply {
            orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(TvStyle.label(activity, "Mon compte", 24f).apply { setTextColor(TvStyle.GOLD) }, LayoutParams(0, dp(42), 1f))
            addView(addButton, LayoutParams(dp(152), dp(36)))
            addView(TvStyle.action(activity, "Retour", close), LayoutParams(dp(82), dp(36)).apply { marginStart = dp(8) })
        })
        addView(TvStyle.label(activity, "Choisissez un compte enregistré pour changer de gamme sans ressaisir les identifiants.", 13f).apply {
            setTextColor(TvStyle.MUTED); setPadding(0, dp(6), 0, dp(9))
        })
        addView(feedback)
        list.adapter = adapter
        // Height 0 with weight 1 makes the list fill the space between the header block and the
        // footer.
        addView(list, LayoutParams(-1, 0, 1f))
        addView(TvStyle.label(activity, "Un seul compte est utilisé à la fois. Les comptes restent enregistrés sur cet appareil.", 11f).apply {
            setTextColor(TvStyle.MUTED); setPadding(0, dp(5), 0, 0)
        })
    }
    private fun dp(value: Int) = TvStyle.dp(activity, value)
    fun show(accounts: List<SavedAccount>) {
        rows = accounts; adapter.notifyDataSetChanged()
        // The two suffix tests are complements, so both words change together: 0 gives the empty
        // prompt, 1 gives "1 compte enregistré" and 3 gives "3 comptes enregistrés".
        feedback.text = if (accounts.isEmpty()) "Aucun compte enregistré. Ajoutez votre premier compte." else "${accounts.size} compte${if (accounts.size > 1) "s" else ""} enregistré${if (accounts.size <= 1) "" else "s"}"
    }
    /**
     * Only the message changes; the rows stay as they are until the next show.
     */
    fun error(message: String) { feedback.text = message }
}
