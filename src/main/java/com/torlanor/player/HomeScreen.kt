/*
 * Builds the home screen: a header with a settings button, subscription and maintenance notices,
 * four section tiles, a status message and an issue tile. Device type, width and orientation
 * choose between a scrolling layout with tiles in rows and a fixed layout with all tiles in one
 * stretched row. The caller's lambdas are handed to the tiles and buttons, so this class holds no
 * navigation of its own. After the views exist, the init block links D-pad focus between tiles,
 * the settings button and the issue tile through generated view ids. updateMaintenance and
 * updateSubscription refresh the two notices from backend data after construction.
 */
package com.torlanor.player

import android.content.Context
import android.content.res.Configuration
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import kotlin.math.min
import org.json.JSONObject

class HomeScreen(
    context: Context,
    openSection: (String) -> Unit,
    openSports: () -> Unit,
    openIssue: () -> Unit,
    openSettings: () -> Unit,
) : LinearLayout(context) {
    private lateinit var maintenanceLabel: TextView
    private lateinit var subscriptionLabel: TextView
    /**
     * Readable from outside but only assigned here, so other code can change the message text
     * without replacing the view.
     */
    lateinit var message: TextView
        private set

    init { orientation = VERTICAL
        val tv = DeviceUi.television(context)
        val widthDp = DeviceUi.widthDp(context)
        // Needs both landscape orientation and at least 600dp width; a 500dp landscape phone is
        // not wide.
        val wideLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && widthDp >= 600
        // A wide-landscape non-TV device always gets 4 columns, e.g. 700dp landscape; every other
        // case defers to DeviceUi.homeColumns.
        val columns = if (!tv && wideLandscape) 4 else DeviceUi.homeColumns(widthDp, tv)
        val compact = !tv && widthDp < 700
        // A TV is never mobile, and neither is a wide-landscape tablet; only the remaining devices
        // get the scrolling layout.
        val mobile = !tv && !wideLandscape

        val content: LinearLayout
        if (mobile) {
            setPadding(0, 0, 0, 0)
            val scroll = ScrollView(context).apply {
                isFillViewport = true
                clipToPadding = false
            }
            content = LinearLayout(context).apply {
                orientation = VERTICAL
                setPadding(dp(if (compact) 12 else 24), dp(12), dp(if (compact) 12 else 24), dp(16))
            }
            scroll.addView(content, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
            addView(scroll, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        } else {
            setPadding(dp(26), dp(12), dp(26), dp(12))
            // The root itself becomes the container, so later views are added straight into this
            // layout with its own padding.
            content = this
        }
        val header = LinearLayout(context).apply {
            orientation=HORIZONTAL
            gravity=Gravity.CENTER_VERTICAL
            addView(label("TORLANOR TV & CINÉMA", if (compact) 19f else 23f).apply { setTextColor(0xFFF0D49A.toInt()); setTypeface(null,Typeface.BOLD); letterSpacing=0.07f; maxLines=1 }, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            if (!compact) addView(label("ACCUEIL", 12f).apply { setTextColor(0xFFC7B991.toInt()); letterSpacing=0.16f })
        }
        // A generated id is required because the focus wiring at the end refers to views by id.
        val settingsButton: Button = GoldUi.button(context,"Paramètres") { openSettings() }.apply { id=View.generateViewId(); contentDescription="Paramètres" }
        header.addView(settingsButton, LinearLayout.LayoutParams(dp(if (compact) 112 else 126), dp(44)).apply { marginStart=dp(8) })
        content.addView(header)
        subscriptionLabel = GoldUi.label(context,"Fin d’abonnement : non communiquée", if (compact) 13f else 15f).apply { setTextColor(GoldUi.GOLD); background = GoldUi.panel(context); setPadding(dp(12),dp(8),dp(12),dp(8)); maxLines=3 }
        content.addView(subscriptionLabel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin=dp(4) })
        maintenanceLabel = GoldUi.label(context,"",13f).apply { setTextColor(GoldUi.GOLD); maxLines=3; visibility=View.GONE }
        content.addView(maintenanceLabel)
        // Must run after maintenanceLabel is assigned just above; calling it earlier would throw
        // for the uninitialized lateinit field.
        updateMaintenance()

        // List order fixes both the on-screen order and the focus grid; the third value is the key
        // passed to openSection.
        val tiles = listOf(
            Triple("TV en direct","live","live"),
            Triple("Replay","replay","replay"),
            Triple("Films","movie","movie"),
            Triple("Séries","series","series")
        ).map { (title, symbol, section) ->
            HomeTile(context,title,symbol) { openSection(section) }.apply { id = View.generateViewId() }
        }

        if (mobile) {
            val tileHeight = dp(if (compact) 146 else 172)
            // Example: 3 columns and 4 tiles give rows of 3 and 1, and the short row is padded
            // with 2 Spaces below so its tile keeps a third of the width.
            tiles.chunked(columns).forEach { rowTiles ->
                content.addView(LinearLayout(context).apply {
                    orientation = HORIZONTAL
                    rowTiles.forEach { tile ->
                        addView(tile, LayoutParams(0, tileHeight, 1f).apply {
                            setMargins(dp(4), dp(5), dp(4), dp(5))
                        })
                    }
                    repeat(columns - rowTiles.size) {
                        addView(Space(context), LayoutParams(0, tileHeight, 1f))
                    }
                }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            }
        } else {
            // All four tiles share one row whose height takes the remaining vertical space through
            // weight 1.
            content.addView(LinearLayout(context).apply {
                orientation = HORIZONTAL
                setPadding(0, dp(10), 0, dp(12))
                tiles.forEach { tile ->
                    addView(tile, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply {
                        setMargins(dp(4), 0, dp(4), 0)
                    })
                }
            }, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        }

        message = label("Accueil · version 1.0", 11f).apply {
            setTextColor(0xFFB5B1A6.toInt())
            maxLines = 2
        }
        val issueButton = HomeTile(context,"Signaler un souci","issue",true) { openIssue() }.apply { id=View.generateViewId() }
        if (mobile) content.addView(LinearLayout(context).apply{
            orientation=HORIZONTAL; gravity=Gravity.CENTER_VERTICAL
            addView(message,LayoutParams(0,LayoutParams.WRAP_CONTENT,1f))
            addView(issueButton,LayoutParams(dp(150),dp(56)).apply{setMargins(dp(4),dp(5),dp(4),0)})
        },LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT).apply{topMargin=dp(5)}) else content.addView(LinearLayout(context).apply{
            orientation=HORIZONTAL; gravity=Gravity.CENTER_VERTICAL
            addView(message, LayoutParams(0, LayoutParams.WRAP_CONTENT, 2f).apply { setMargins(dp(8),0,dp(8),0) })
            addView(issueButton, LayoutParams(0, dp(56), 1f).apply { setMargins(dp(4),0,dp(4),0) })
        })
        // D-pad focus wiring across the tile grid, the settings button and the issue tile
        tiles.forEachIndexed { index, tile ->
            val col = index % columns
            // Indices are read as a grid of width columns; e.g. with 3 columns tile 3 starts row
            // two, so it gets no left link.
            if (col > 0) tile.nextFocusLeftId = tiles[index - 1].id
            if (col < columns - 1) {
                // The last tile gets no right link even when its column is not the last.
                if (index < tiles.lastIndex) {
                    tile.nextFocusRightId = tiles[index + 1].id
                }
            }
            // With 3 columns, tile 3 points up to tile 0, and tiles 1 to 3 point down to the issue
            // tile because no tile sits below them.
            if (index >= columns) tile.nextFocusUpId = tiles[index - columns].id
            if (index + columns < tiles.size) {
                tile.nextFocusDownId = tiles[index + columns].id
            } else {
                tile.nextFocusDownId = issueButton.id
            }
        }
        // Settings points down to the last tile of the first row, clamped to the list, e.g. 4
        // columns gives tile 3; the next line sends the whole first row back up to settings.
        settingsButton.nextFocusDownId = tiles[min(columns - 1, tiles.lastIndex)].id
        (0 until min(columns, tiles.size)).forEach { index -> tiles[index].nextFocusUpId = settingsButton.id }
        // The issue tile always returns to the last tile, whatever column it sits in.
        issueButton.nextFocusUpId = tiles.last().id
    }

    fun updateMaintenance(){
        maintenanceLabel.text = BackendClient.maintenanceText()
        // optBoolean yields false when "active" is missing, so the label stays hidden unless the
        // flag is set.
        maintenanceLabel.visibility = if (BackendClient.maintenance.optBoolean("active")) View.VISIBLE else View.GONE
    }
    fun updateSubscription(data: JSONObject){ subscriptionLabel.text = SubscriptionDisplay.text(data) }

    /**
     * Converts dp to pixels and truncates, e.g. 13dp at density 1.5 gives 19.5, stored as 19.
     */
    private fun dp(x:Int) = (x * resources.displayMetrics.density).toInt()
    /**
     * Plain labels default to white 16sp text with 8dp padding on all sides.
     */
    private fun label(value:String,size:Float=16f)=TextView(context).apply{text=value;textSize=size;setTextColor(0xFFFFFFFF.toInt());setPadding(dp(8),dp(8),dp(8),dp(8))}
}
