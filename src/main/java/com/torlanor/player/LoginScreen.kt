/*
 * Builds a scrollable login screen: a brand column with logo, texts and an empty QR container, and
 * a card holding the server spinner, refresh button, credential fields and action buttons. On
 * compact devices the two columns stack vertically; otherwise they sit side by side with weighted
 * widths. The connect button, account and cancel buttons carry empty click actions here, and the
 * spinner and connect button stay disabled until setServers receives a non-empty list.
 */
package com.torlanor.player

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

/**
 * reload is run only by the refresh button next to the server spinner.
 */
class LoginScreen(
    context: Context,
    reload: () -> Unit
) : ScrollView(context) {
    val username = GoldUi.field(context, "Identifiant")
    val password = GoldUi.field(context, "Mot de passe", password = true)
    val server = GoldChoices.spinner(context)
    /**
     * Starts disabled; only setServers turns it on, and only when at least one server name is
     * given.
     */
    val connect = GoldUi.button(context, "Se connecter", filled = true) { }.apply {
        isEnabled = false
    }
    /**
     * Loading text shown from construction until the feedback label's text is changed.
     */
    val feedback = GoldUi.label(context, "Chargement des gammes…", 12f).apply {
        setTextColor(GoldUi.MUTED)
    }
    /**
     * GONE rather than INVISIBLE, so the hidden button takes no space in the card until it is made
     * visible.
     */
    val accounts = GoldUi.button(context, "Comptes enregistrés") { }.apply {
        visibility = View.GONE
    }
    /**
     * Empty container added full width under the QR caption in the brand column; it has no
     * children at construction.
     */
    val qrHost = FrameLayout(context)
    val qr = GoldUi.button(context, "Agrandir le QR code") { }
    val cancelAdd = GoldUi.button(context, "Annuler l’ajout") { }.apply {
        visibility = View.GONE
    }

    init {
        // Stretches the root to at least the viewport height, so CENTER_VERTICAL can centre the
        // content when it is shorter than the screen.
        isFillViewport = true
        val compact = DeviceUi.compact(context)
        val root = LinearLayout(context).apply {
            orientation = if (compact) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(if (compact) 14 else 24), dp(if (compact) 20 else 12), dp(if (compact) 14 else 24), dp(12))
        }
        addView(root)

        val brand = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(4), dp(if (compact) 4 else 10), dp(if (compact) 4 else 28), dp(if (compact) 14 else 10))
        }
        brand.addView(
            ImageView(context).apply {
                setImageResource(R.drawable.torlanor_cinema_logo)
                contentDescription = AppEdition.name
                scaleType = ImageView.ScaleType.FIT_CENTER
            },
            LinearLayout.LayoutParams(dp(if (compact) 64 else 80), dp(if (compact) 64 else 80))
        )
        brand.addView(GoldUi.label(context, AppEdition.name, if (compact) 25f else 29f).apply {
            setTextColor(GoldUi.GOLD); letterSpacing = 0.1f; setTypeface(null, Typeface.BOLD)
        })
        brand.addView(GoldUi.label(context, if (compact) "Votre télévision, simplement." else "Votre télévision,\nsimplement.", if (compact) 16f else 22f).apply {
            setPadding(0, dp(if (compact) 4 else 14), 0, dp(8))
        })
        brand.addView(GoldUi.label(context, AppEdition.description, if (compact) 11f else 13f).apply {
            setTextColor(GoldUi.MUTED)
        })
        brand.addView(GoldUi.label(context, "Connexion sur téléphone via QR code", 12f).apply {
            setTextColor(GoldUi.GOLD); setPadding(0, dp(12), 0, dp(6))
        })
        brand.addView(qrHost, LinearLayout.LayoutParams(-1, -2))
        // Side by side, width zero plus weights share the row: the brand gets 0.9/2.1, about 43%,
        // and the card 1.2/2.1, about 57%.
        root.addView(brand, if (compact) LinearLayout.LayoutParams(-1, -2) else LinearLayout.LayoutParams(0, -2, .9f))

        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = GoldUi.panel(context)
            setPadding(dp(if (compact) 14 else 18), dp(12), dp(if (compact) 14 else 18), dp(12))
        }
        card.addView(GoldUi.label(context, "Connexion", 22f).apply {
            setTextColor(GoldUi.GOLD); setTypeface(null, Typeface.BOLD)
        })
        card.addView(GoldUi.label(context, "Gamme de serveur", 13f).apply {
            setTextColor(GoldUi.MUTED)
        })
        val serverRow = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
        server.background = GoldUi.states(context)
        server.setPopupBackgroundDrawable(GoldUi.panel(context))
        // Stays disabled until setServers supplies names, so the placeholder cannot be changed
        // before the list loads.
        server.isEnabled = false
        serverRow.addView(server, LinearLayout.LayoutParams(0, dp(48), 1f))
        val refresh = GoldUi.button(context, "↻", filled = false, reload).apply {
            contentDescription = "Actualiser les gammes"
        }
        serverRow.addView(refresh, LinearLayout.LayoutParams(dp(48), dp(48)).apply { marginStart = dp(6) })
        card.addView(serverRow)
        card.addView(username, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(8) })
        card.addView(password, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(8) })
        card.addView(connect, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(10) })
        card.addView(qr, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(8) })
        card.addView(feedback, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(6) })
        card.addView(accounts, LinearLayout.LayoutParams(-1, dp(40)).apply { topMargin = dp(7) })
        card.addView(cancelAdd, LinearLayout.LayoutParams(-1, dp(40)).apply { topMargin = dp(5) })
        root.addView(card, if (compact) LinearLayout.LayoutParams(-1, -2) else LinearLayout.LayoutParams(0, -2, 1.2f))

        // Fills the spinner with the placeholder alone and leaves both the spinner and connect
        // disabled.
        setServers(emptyList())
    }

    /**
     * Converts dp to pixels for this view's context.
     */
    private fun dp(value: Int): Int = GoldUi.dp(context, value)

    fun setServers(names: List<String>) {
        // The placeholder always takes position 0, so real names start at 1: for ["A", "B"], A is
        // at 1 and B at 2.
        GoldChoices.set(server, listOf("Choisissez votre gamme") + names)
        // An empty list leaves only the placeholder, so both controls are disabled; any non-empty
        // list enables both.
        server.isEnabled = names.isNotEmpty()
        connect.isEnabled = names.isNotEmpty()
    }
}
