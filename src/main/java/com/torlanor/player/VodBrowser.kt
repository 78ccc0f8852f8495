/*
 * Builds a TV-style browser for films or series: a folder panel beside a toolbar, a hero panel and
 * a frame that swaps between a poster grid, an episode list and a message note. Catalogue and
 * series-info loads run on one worker thread, search filtering on a second and per-title metadata
 * on a third, while a scheduled watchdog disconnects requests that run too long. Each background
 * result is checked on the UI thread against a version counter and the session, so cancelled or
 * outdated work is dropped. A menu level from 0 to 2 drives the folder panel, and a
 * once-per-second guard re-applies settings changed elsewhere.
 */
package com.torlanor.player

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

/**
 * request performs a backend call for a path and body and reports each connection it opens through
 * the optional callback, so the browser can disconnect it. When catalogue or progressiveCatalogue
 * is given, refresh uses it instead of the plain catalogue request.
 */
internal class VodBrowser(
    private val activity: Activity,
    val kind: String,
    private val account: String,
    val state: VodBrowserState,
    private val request: (String, JSONObject, ((HttpURLConnection?) -> Unit)?) -> String,
    private val permittedSession: () -> Boolean,
    private val menuChanged: (Int) -> Unit,
    private val foldersChanged: (List<JSONObject>) -> Unit,
    private val groupChanged: (JSONObject?) -> Unit,
    private val organize: () -> Unit,
    private val advanced: () -> Unit,
    private val playFilm: (JSONObject) -> Unit,
    private val playEpisode: (JSONObject, JSONObject, String) -> Unit,
    private val favorite: (JSONObject) -> Unit,
    private val imageOverride: ((ImageView, String, Boolean) -> Unit)? = null,
    private val catalogue: ((JSONObject, (HttpURLConnection?) -> Unit, () -> Boolean) -> List<JSONObject>)? = null,
    private val progressiveCatalogue: ((JSONObject, (HttpURLConnection?) -> Unit, () -> Boolean, VodDownloadObserver) -> List<JSONObject>?)? = null
) : LinearLayout(activity) {
    /**
     * Posts the delayed metadata task, the search debounce and the access guard on the main
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs catalogue and series-info loads one at a time; a new load cancels the previous one
     * through cancelCatalog.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val filterWorker = Executors.newSingleThreadExecutor()
    private val metadataWorker = Executors.newSingleThreadExecutor()
    /**
     * Fires the timeouts of call and loadRows, disconnecting whatever connection sits in the slot
     * at that moment.
     */
    private val watchdog = Executors.newSingleThreadScheduledExecutor()
    /**
     * Hold the connection currently in flight so cancelCatalog, cancelMeta and the watchdog can
     * disconnect it; they are emptied when the request ends.
     */
    private val catalogConnection = AtomicReference<HttpURLConnection?>()
    private val metaConnection = AtomicReference<HttpURLConnection?>()
    /**
     * Each counter is bumped when work of its kind is cancelled; a job remembers the value it
     * started with and discards its result when the two differ.
     */
    @Volatile private var catalogVersion = 0
    @Volatile private var filterVersion = 0
    @Volatile private var metaVersion = 0
    @Volatile private var closed = false
    @Volatile private var active = true
    /**
     * Set by contentUpdated and consumed by applyContentUpdate once nothing is loading and no
     * series is open.
     */
    private var contentUpdatePending = false
    /**
     * Asks the next filter result to move focus onto the poster grid; set after a folder change or
     * closing a series and cleared once used.
     */
    private var wantsPosterFocus = true
    /**
     * Retry helper given a condition (browser usable, not loading, no series open) and a forced
     * refresh as its action; built on first use.
     */
    private val recovery by lazy {
        ContentLoadRecovery(
            handler,
            { valid() && !loading && state.series == null },
            { refresh(true) }
        )
    }
    private var metaJob: Future<*>? = null
    private var catalogJob: Future<*>? = null
    private var filterJob: Future<*>? = null
    private var pendingMeta: Runnable? = null
    /**
     * loaded turns true once a catalogue result is applied; loading spans from refresh until that
     * result or an error, and cancelCatalog also resets it.
     */
    private var loaded = false
    private var loading = false
    /**
     * Sent as _refresh with metadata requests, mirroring the force flag of the last refresh.
     */
    private var forceMetadata = false
    private var folders: List<JSONObject> = emptyList()
    /**
     * raw is the unfiltered catalogue and shown the filtered list on the grid; either may be a
     * VodCatalog.Rows that must be closed, and both can be the same object.
     */
    private var raw: List<JSONObject> = emptyList()
    private var shown: List<JSONObject> = emptyList()
    private var stars = FavoriteLibrary.ids(activity)
    private var current: JSONObject? = null
    private var currentData: JSONObject = JSONObject()
    /**
     * Metadata responses cached by kind:id key for the browser's lifetime; only a forced refresh
     * clears them.
     */
    private val metadata = LinkedHashMap<String, JSONObject>()
    private val art = VodArtwork(activity)
    /**
     * invoke returns Unit, which is non-null, so art.load runs only when no imageOverride was
     * supplied.
     */
    private val image = { view: ImageView, url: String, focused: Boolean ->
        imageOverride?.invoke(view, url, focused) ?: art.load(view, url, focused)
        Unit
    }
    val groups=ListView(activity).apply{
        divider=null;dividerHeight=dp(3);cacheColorHint=Color.TRANSPARENT;selector=ColorDrawable(Color.TRANSPARENT)
        contentDescription="Dossiers " + if (kind == "movie") "Films" else "Séries"
    }
    val folderPanel=LinearLayout(activity).apply{orientation=LinearLayout.VERTICAL;setBackgroundColor(TvStyle.NAV);setPadding(dp(7),dp(6),dp(7),dp(5))}
    val search=TvStyle.field(activity,"Rechercher un titre").also{it.setText(state.query);it.contentDescription="Rechercher dans les " + if (kind == "movie") "films" else "séries"}
    val advancedButton=TvStyle.action(activity,"Acteur / année",advanced)
    /**
     * When adaptTools has hidden advancedButton, this opens a chooser offering sorting or the
     * actor/year search; otherwise it sorts directly.
     */
    val sortButton=TvStyle.action(activity,"Trier"){if(advancedButton.visibility==GONE)AlertDialog.Builder(activity).setTitle("Filtres").setItems(arrayOf("Trier les titres","Acteur / année")){_,w->if(w==0)sortTitles()else advanced()}.setNegativeButton("Fermer",null).show()else sortTitles()}
    val menu=TvStyle.action(activity,"Rubriques"){showGroups()}
    val caption=TvStyle.label(activity,"",14f).apply{setTextColor(TvStyle.GOLD);maxLines=1;ellipsize=TextUtils.TruncateAt.END}
    val counter=TvStyle.label(activity,"",12f).apply{setTextColor(TvStyle.MUTED);gravity=Gravity.END}
    val note=TvStyle.label(activity,"Chargement…",14f).apply{gravity=Gravity.CENTER;setPadding(dp(16),dp(8),dp(16),dp(8))}
    val status=TvStyle.label(activity,"",12f).apply{setTextColor(TvStyle.MUTED);maxLines=2;visibility=GONE
        // The status line is only shown while it carries a message.
        addTextChangedListener(object:TextWatcher{
            override fun beforeTextChanged(s:CharSequence?,start:Int,count:Int,after:Int){}
            override fun onTextChanged(s:CharSequence?,start:Int,before:Int,count:Int){}
            override fun afterTextChanged(s:Editable?){visibility=if(s.isNullOrBlank())GONE else VISIBLE}
        })
    }
    /**
     * Opening from the hero checks allowed first, then shows the episode list for series or plays
     * a film.
     */
    val hero=VodHero(activity,kind,image,{activate(it)},{toggle(it)},HeroAllowedReference(this),{if(allowed(it)){hideMenus();if(kind=="series")openSeries(it)else playFilm(it)}})
    val posters=VodPosterGrid(activity,kind,image,PosterAllowedReference(this),{stars.contains(key(it))},{item,row->select(item,row)},PosterActivateReference(this),PosterToggleReference(this),{showGroups()})
    val episodes=ListView(activity).apply{
        divider=null;dividerHeight=dp(4);cacheColorHint=Color.TRANSPARENT;contentDescription="Saisons et épisodes"
    }
    private val contents=FrameLayout(activity)
    private val content=LinearLayout(activity).apply{orientation=LinearLayout.VERTICAL;setPadding(dp(8),dp(6),dp(8),dp(5))}
    /**
     * Retries what failed: the open series with a forced reload, otherwise clears a search that
     * found nothing, otherwise forces a catalogue refresh.
     */
    val retryButton=TvStyle.action(activity,"Réessayer"){state.series?.let{openSeries(it,true)}?:if(state.query.isNotBlank())search.setText("")else refresh(true)}.apply{visibility=GONE}
    private var groupValues = emptyList<VodGroup>()
    /**
     * Reuses TextViews and highlights in gold the row whose id equals state.folder.
     */
    private val groupAdapter = object : BaseAdapter() {
        override fun getCount() = groupValues.size
        override fun getItem(position: Int) = groupValues[position]
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, convert: View?, parent: ViewGroup): View {
            val item = groupValues[position]
            val v = convert as? TextView ?: TvStyle.label(activity, "", 14f).apply {
                setPadding(dp(10),dp(7),dp(6),dp(7));minHeight=dp(42);maxLines=2;ellipsize=TextUtils.TruncateAt.END;background=TvStyle.states(activity)
            }
            v.text=item.label
            v.isActivated=item.id==state.folder
            v.setTextColor(if(v.isActivated)TvStyle.GOLD else Color.WHITE)
            return v
        }
    }
    /**
     * Last access fingerprint seen by guard; set at the end of init and again whenever the browser
     * becomes active.
     */
    private var access: Int
    /**
     * The folder panel takes a fixed 176dp on the left and content the remaining width; the frame
     * stacks posters, episodes, note and retry button, so visibility alone decides what shows.
     */
    init{
        orientation=HORIZONTAL;setBackgroundColor(TvStyle.BG)
        folderPanel.addView(TvStyle.label(activity,if(kind=="movie")"Films" else "Séries",19f).apply{setTextColor(TvStyle.GOLD);setPadding(dp(8),dp(4),0,dp(7))})
        val folderSearch=TvStyle.field(activity,"Rechercher un dossier")
        folderPanel.addView(folderSearch,LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(36)))
        groups.adapter=groupAdapter;folderPanel.addView(groups,LinearLayout.LayoutParams(-1,0,1f))
        folderPanel.addView(TvStyle.action(activity,"Organiser les dossiers",organize),LinearLayout.LayoutParams(-1,dp(36)));addView(folderPanel,LinearLayout.LayoutParams(dp(176),-1));addView(content,LinearLayout.LayoutParams(0,-1,1f))
        folderSearch.addTextChangedListener(watcher{renderGroups(it)})
        groups.setOnItemClickListener{_,_,index,_->selectGroup(groupValues[index])}
        // Left on the folder list raises the menu level to 2; right hides the folder panel
        // entirely.
        groups.setOnKeyListener{_,key,event->
            if(event.action==KeyEvent.ACTION_DOWN){when(key){KeyEvent.KEYCODE_DPAD_LEFT->{showMain();true};KeyEvent.KEYCODE_DPAD_RIGHT->{hideMenus();true};else->false}}else false
        }
        val tools=LinearLayout(activity).apply{orientation=LinearLayout.HORIZONTAL;gravity=Gravity.CENTER_VERTICAL}
        tools.addView(menu,LinearLayout.LayoutParams(dp(79),dp(34)));tools.addView(search,LinearLayout.LayoutParams(0,dp(34),1f).apply{marginStart=dp(6)});tools.addView(advancedButton,LinearLayout.LayoutParams(dp(102),dp(34)).apply{marginStart=dp(5)});tools.addView(sortButton,LinearLayout.LayoutParams(dp(64),dp(34)).apply{marginStart=dp(5)});content.addView(tools)
        content.addView(hero,LinearLayout.LayoutParams(-1,dp(184)).apply{topMargin=dp(4)})
        val head=LinearLayout(activity).apply{orientation=LinearLayout.HORIZONTAL;gravity=Gravity.CENTER_VERTICAL};head.addView(caption,LinearLayout.LayoutParams(0,dp(26),1f));head.addView(counter,LinearLayout.LayoutParams(dp(86),dp(26)));content.addView(head);content.addView(status)
        contents.addView(posters,FrameLayout.LayoutParams(-1,-1));contents.addView(episodes,FrameLayout.LayoutParams(-1,-1));contents.addView(note,FrameLayout.LayoutParams(-1,-1))
        contents.addView(retryButton,FrameLayout.LayoutParams(-2,dp(38),Gravity.CENTER).apply{topMargin=dp(110)});episodes.visibility=GONE;content.addView(contents,LinearLayout.LayoutParams(-1,0,1f))
        // The retry button follows the note: visible only when the note shows, nothing is loading
        // and the text is not a loading message. Callers set note.visibility before note.text
        // because the watcher reads it when the text changes.
        note.addTextChangedListener(watcher{retryButton.text=if(state.series==null&&state.query.isNotBlank())"Effacer la recherche" else "Réessayer";retryButton.visibility=if(note.visibility==VISIBLE&&!loading&&!it.startsWith("Chargement"))VISIBLE else GONE})
        // Remembers the first visible row and its pixel offset so the grid position can be
        // restored; ignored while a series is open or the grid is empty.
        posters.scrolled={row->if(state.series==null&&posters.rowCount()>0){state.first=row;state.top=posters.getChildAt(0)?.top?:0}}
        // Each keystroke stores the query and restarts a 220 ms timer, so typing a word quickly
        // triggers one filter pass.
        search.addTextChangedListener(watcher{value->state.query=value;handler.removeCallbacks(filterLater);handler.postDelayed(filterLater,220)})
        // Applies the saved menu level without requesting focus, then records the starting
        // fingerprint.
        renderGroups();setMenu(state.menu,false);access=accessFingerprint()
        groups.selector=TvStyle.cursor(activity);groups.setDrawSelectorOnTop(true)
        episodes.selector=TvStyle.cursor(activity);episodes.setDrawSelectorOnTop(true)
    }
    private val filterLater=Runnable{filterRows(false)}
    /**
     * episodeRows holds headers plus episodes for the list; episodeQueue is the flattened play
     * order that EpisodeSequence.from slices from a row's index.
     */
    private var episodeRows=emptyList<EpisodeRow>()
    private var episodeQueue=emptyList<JSONObject>()
    private val episodeAdapter=object:BaseAdapter(){
        override fun getCount()=episodeRows.size
        override fun getItem(position:Int)=episodeRows[position]
        override fun getItemId(position:Int)=position.toLong()
        // Season headers carry no episode and are disabled, so they cannot be clicked.
        override fun isEnabled(position:Int)=episodeRows[position].episode!=null
        override fun areAllItemsEnabled()=false
        override fun getView(position:Int,old:View?,parent:ViewGroup):View{
            val row=episodeRows[position]
            val view=old as? TextView ?: TvStyle.label(activity,"",15f).apply{
                setPadding(dp(13),dp(10),dp(8),dp(10));maxLines=2;ellipsize=TextUtils.TruncateAt.END;minHeight=dp(42)
            }
            val item=row.episode
            if(item==null){
                view.text="Saison ${row.season}"
                view.setTextColor(TvStyle.GOLD)
                view.setTypeface(null,Typeface.BOLD)
                view.background=null
            }else{
                // An untitled episode falls back to episode_num, or to its row index plus one when
                // that field is missing.
                view.text=item.optString("title").ifBlank{"Épisode ${item.optInt("episode_num",row.index+1)}"}
                view.setTextColor(Color.WHITE)
                view.setTypeface(null,Typeface.NORMAL)
                view.background=TvStyle.states(activity)
            }
            return view
        }
    }
    // Re-applies folder, parental and favorite settings once per second when they changed elsewhere.
    private val guard=object:Runnable{
        // Stops rescheduling itself once the browser is invalid; setActive and onAttachedToWindow
        // restart it.
        override fun run(){if(!valid())return
            val value=accessFingerprint()
            if(value!=access){access=value;preferencesChanged()}
            handler.postDelayed(this,1000)
        }
    }
    private fun dp(value: Int) = TvStyle.dp(context, value)
    /**
     * Usable only while active, not closed, the session permitted and the parental session still
     * on the account this browser was built for.
     */
    private fun valid()=active && !closed && permittedSession() && account == ParentalSession.currentAccount()
    internal fun allowed(item:JSONObject)=valid()&&VodPresentation.allowed(activity,account,kind,item)
    private fun id(item:JSONObject)=VodPresentation.id(kind,item)
    /**
     * Key for the metadata cache and favorites, e.g. kind movie with id 42 gives movie:42.
     */
    private fun key(item:JSONObject)="$kind:${id(item)}"
    /**
     * Stores the chosen order in the torlanor preferences as sort_<kind> and refilters from the
     * top row.
     */
    private fun sortTitles(){val items=VodSort.labels;AlertDialog.Builder(activity).setTitle("Trier les ${if(kind=="movie")"films" else "séries"}").setSingleChoiceItems(items,state.order){d,w->state.order=w;activity.getSharedPreferences("torlanor",0).edit().putInt("sort_$kind",w).apply();d.dismiss();filterRows(false)}.setNegativeButton("Fermer",null).show()}
    /**
     * Compact when the content width is 1 to 419dp: e.g. a 560dp view with the 176dp panel visible
     * leaves 384dp, so the actor/year button hides and Trier becomes Filtres. A width of 0, before
     * layout, is never compact.
     */
    private fun adaptTools(width:Int=getWidth()){val limit=dp(420);val available=width-if(folderPanel.visibility==VISIBLE)dp(176) else 0;val compact=available in 1..<limit;advancedButton.visibility=if(compact)GONE else VISIBLE;sortButton.text=if(compact)"Filtres" else "Trier"}
    private fun watcher(block:(String)->Unit):TextWatcher=object:TextWatcher{override fun beforeTextChanged(s:CharSequence?,start:Int,count:Int,after:Int){}
        override fun onTextChanged(s:CharSequence?,start:Int,before:Int,count:Int){block(s?.toString().orEmpty())}
        override fun afterTextChanged(s:Editable?){}}
    /**
     * The hero takes 38% of the height within 140 to 205dp: 400dp high gives 152dp, 600dp gives
     * 228 clamped to 205.
     */
    override fun onSizeChanged(w:Int,h:Int,ow:Int,oh:Int){super.onSizeChanged(w,h,ow,oh);hero.layoutParams=hero.layoutParams.also{it.height=(h*.38f).toInt().coerceIn(dp(140),dp(205))};adaptTools(w)}
    /**
     * Rebuilds the folder list from the loaded categories narrowed by the folder search text, and
     * captions the current folder, or the all-titles label when it is not listed.
     */
    private fun renderGroups(query:String=""){
        groupValues=VodPresentation.groups(activity,account,kind,folders,query)
        groupAdapter.notifyDataSetChanged()
        caption.text=(groupValues.firstOrNull{it.id==state.folder}?.label?:if(kind=="movie")"Tous les films" else "Toutes les séries")
    }
    /**
     * Level 0 hides the folder panel, 1 shows it with focus on the list, 2 shows it without moving
     * focus, except below 600dp wide where 2 hides it too. Focus is posted so the visibility
     * change applies first.
     */
    private fun setMenu(value:Int,focus:Boolean=true){
        state.menu=value.coerceIn(0,2)
        folderPanel.visibility=if(state.menu==0||(DeviceUi.widthDp(activity)<600&&state.menu==2))GONE else VISIBLE
        menuChanged(state.menu)
        adaptTools()
        if(focus)post{
            when(state.menu){
                0->if(state.series==null)posters.focus()else episodes.requestFocus()
                1->{groups.requestFocus();groups.setSelection(groupValues.indexOfFirst{it.id==state.folder}.coerceAtLeast(0))}
            }
        }
    }
    /**
     * From hidden the panel opens at level 1; from 1 or 2 it goes to 2.
     */
    fun showGroups(){setMenu(if(state.menu==0)1 else 2)}
    fun showMain(){setMenu(2)}
    fun fromMain(){setMenu(1)}
    fun hideMenus(){setMenu(0)}
    /**
     * Back closes an open series first, then steps the menu level up by one; at level 2 it returns
     * false so the caller handles it.
     */
    fun back():Boolean=when{state.series!=null&&state.menu==0->{closeSeries();true};state.menu<2->{setMenu(state.menu+1);true};else->false}
    /**
     * open resets search, scroll, selection and series, then reloads the chosen folder without
     * forcing. Groups with a source, or any group when ParentalControl.protect returns true, go
     * through ContentAccess.run with open as its continuation.
     */
    private fun selectGroup(group:VodGroup){
        val open={wantsPosterFocus=true;state.folder=group.id;state.query="";search.setText("");state.first=0;state.selected="";state.series=null;groupChanged(group.source);renderGroups();hideMenus();refresh()}
        if(group.source==null&&!ParentalControl.protect(activity,account,kind))open()else ContentAccess.run(activity,kind,group.source?:JSONObject(),open)
    }
    // Runs a backend request that a watchdog aborts after 40 seconds and that stops as soon as stillValid() fails.
    private fun call(path:String,body:JSONObject,slot:AtomicReference<HttpURLConnection?>,stillValid:()->Boolean):String{
        // Fails before any network work when the caller already lost interest.
        if(!stillValid()||Thread.currentThread().isInterrupted)throw CancellationException()
        val timedOut=AtomicBoolean(false)
        // After 40 s the watchdog flags the timeout and disconnects the current connection, so a
        // blocked read is interrupted.
        val guard=watchdog.schedule({timedOut.set(true);slot.get()?.disconnect()},40,TimeUnit.SECONDS)
        // Storing each reported connection lets the cancel methods and the watchdog disconnect it,
        // and the check at that moment aborts before data is read.
        try{return request(path,body){connection->
            if(connection==null)slot.set(null)else{
                slot.set(connection)
                if(!stillValid()||timedOut.get()||Thread.currentThread().isInterrupted){
                    slot.compareAndSet(connection,null);connection.disconnect();throw CancellationException()
                }
            }
        }.also{
            // A timeout becomes a user-facing IOException rather than a cancellation, so refresh
            // shows it and may schedule a retry.
            if(timedOut.get())throw IOException("Délai de chargement dépassé.")
            if(!stillValid())throw CancellationException()
        }}finally{guard.cancel(false);slot.set(null)}
    }
    /**
     * Invalidates any metadata fetch: the delayed task is removed, the connection disconnected and
     * the job interrupted.
     */
    private fun cancelMeta(){metaVersion++;pendingMeta?.let(handler::removeCallbacks);pendingMeta=null;metaConnection.getAndSet(null)?.disconnect();metaJob?.cancel(true);metaJob=null}
    /**
     * Also bumps filterVersion and cancels filtering, since a filter pass over old rows must not
     * reach the grid.
     */
    private fun cancelCatalog(){catalogVersion++;filterVersion++;catalogConnection.getAndSet(null)?.disconnect();catalogJob?.cancel(true);filterJob?.cancel(true);catalogJob=null;filterJob=null;loading=false}
    /**
     * Keeps only object entries; other values in the array are dropped.
     */
    private fun array(text:String):List<JSONObject>{val source=JSONArray(text);return(0..<source.length()).mapNotNull(source::optJSONObject)}
    /**
     * Marks the update even when it cannot apply yet; applyContentUpdate is tried again after
     * loads, when a series closes and on reactivation.
     */
    fun contentUpdated(){if(closed||!permittedSession()||account!=ParentalSession.currentAccount())return;contentUpdatePending=true;applyContentUpdate()}
    /**
     * Clearing folders makes the next refresh refetch categories; rows are forced only when
     * nothing usable was loaded. Returns true when it started a refresh so callers skip their own
     * follow-up.
     */
    private fun applyContentUpdate():Boolean{
        if(!contentUpdatePending||!valid()||loading||state.series!=null)return false
        contentUpdatePending=false
        folders=emptyList()
        refresh(!loaded||raw.isEmpty())
        return true
    }
    /**
     * Cancels all running work, resets the view to a loading state and loads categories, then rows
     * for state.folder, on the worker. force also clears the metadata and artwork caches.
     */
    fun refresh(force:Boolean=false){
        if(!valid())return
        recovery.begin()
        cancelCatalog();cancelMeta();art.cancelPending()
        forceMetadata=force
        if(force){metadata.clear();art.clear()}
        loaded=false;loading=true;releaseRows();raw=emptyList();shown=emptyList();current=null;hero.clear();posters.show(emptyList());episodes.visibility=GONE;posters.visibility=VISIBLE;note.visibility=VISIBLE;note.text="Chargement des ${if(kind=="movie")"films" else "séries"}…";counter.text=""
        // Snapshot for stillValid: a later refresh or cancel, or a change of
        // BackendClient.revision, makes it false.
        val requested=catalogVersion;var folder=state.folder;val guardRevision=BackendClient.revision
        val stillValid={valid()&&requested==catalogVersion&&guardRevision==BackendClient.revision}
        // Errors are handled only if no newer load started: 401, 403 and 499 clear the rows,
        // partial rows stay behind a Résultats provisoires prefix, and an automatic retry is
        // requested only when no rows exist, with the note hidden while rows are shown.
        catalogJob=worker.submit{
            try{
                // Reuses known categories unless forced. A fetch failure with status 400, 401,
                // 403, 404 or 499, or after the load went stale, ends the load; other failures
                // fall back to the current folders, possibly empty.
                val categories=try{if(folders.isNotEmpty()&&!force)folders else array(call("/api/catalog",JSONObject().put("action",if(kind=="movie")"get_vod_categories" else "get_series_categories").put("_refresh",force),catalogConnection,stillValid))}catch(error:Exception){
                    if(error is BackendError&&error.status in setOf(400,401,403,404,499))throw error
                    if(!stillValid())throw error
                    folders
                }
                // start resolves to the first group backed by a real category, else to all.
                if(folder=="start")folder=VodPresentation.groups(activity,account,kind,categories).firstOrNull{it.source!=null}?.id?:"all"
                val selectedId=folder;val selectedCategories=categories
                // Publishes the folder list before the rows arrive, so the panel is usable while
                // streams load.
                activity.runOnUiThread{if(!stillValid())return@runOnUiThread;state.folder=selectedId;folders=selectedCategories;foldersChanged(selectedCategories);renderGroups()}
                // history is read locally; other folders request streams, adding category_id only
                // for numeric ids.
                val selected=if(selectedId=="history")VodRecents.rows(activity,account,kind)else{
                    val body=JSONObject().put("action",if(kind=="movie")"get_vod_streams" else "get_series").put("_refresh",force)
                    if(selectedId.matches("[0-9]+".toRegex()))
                        body.put("category_id",selectedId)
                    // Supplied loaders take over; otherwise the plain response drops titles with
                    // non-numeric ids and, in a numeric folder, titles assigned to other folders,
                    // tagging the rest with that folder.
                    if(catalogue!=null||progressiveCatalogue!=null)loadRows(body,stillValid)
                        else array(call("/api/catalog",body,catalogConnection,stillValid)).mapNotNull scope@{item->
                            val id=id(item)
                            if(!id.matches("[0-9]+".toRegex()))return@scope null
                            if(selectedId.matches("[0-9]+".toRegex())){
                                val assigned=ContentAccess.ids(item)
                                if(assigned.isNotEmpty()&&!assigned.contains(selectedId))return@scope null
                                ContentAccess.withFolder(item,selectedId)
                            }else item
                        }
                }
                // Rows objects hold resources, so an abandoned result is closed.
                if(!stillValid()){if(selected is VodCatalog.Rows)selected.close();return@submit}
                // Favorites are matched on the worker; an empty favorite set skips the scan.
                val set=FavoriteLibrary.ids(activity);val favoriteRows=if(set.isEmpty())emptyList() else if(selected is VodCatalog.Rows)selected.favorites(set)else selected.filter{key(it) in set&&VodPresentation.allowed(activity,account,kind,it)}
                // Applies the rows unless a content update arrived meanwhile, then reopens the
                // series or refilters at the saved row. An empty result outside history and
                // favorites asks recovery for an automatic retry; otherwise recovery.ready is
                // called.
                activity.runOnUiThread{if(!stillValid()){if(selected is VodCatalog.Rows)selected.close();return@runOnUiThread};raw=selected;loaded=true;loading=false;status.text="";FavoriteLibrary.remember(activity,account,kind,favoriteRows);if(applyContentUpdate())return@runOnUiThread;state.series?.let{openSeries(it,force)}?:filterRows(true);if(selected.isEmpty()&&state.folder !in setOf("history","favorites")){if(recovery.schedule())status.text="Chargement du catalogue · nouvelle tentative automatique…"}else recovery.ready()}
            }catch(error:Exception){activity.runOnUiThread{if(!valid()||requested!=catalogVersion)return@runOnUiThread;loading=false;if(applyContentUpdate())return@runOnUiThread;if(error is BackendError&&error.status in setOf(401,403,499)){raw=emptyList();shown=emptyList();posters.show(emptyList())};status.text=(if(raw.isNotEmpty())"Résultats provisoires · "else"")+(error.message?:"Chargement interrompu. Utilisez Actualiser.");val automaticRetry=raw.isEmpty()&&recovery.schedule(error);if(automaticRetry)status.text="Connexion au catalogue · nouvelle tentative automatique…";note.visibility=if(raw.isEmpty())VISIBLE else GONE;note.text=status.text.toString()+if(automaticRetry)"" else "\nOuvrez Rubriques puis Actualiser pour réessayer."}}
        }
    }
    // Loads the catalogue through the supplied loaders, publishing partial results while the download runs.
    private fun loadRows(body:JSONObject,stillValid:()->Boolean):List<JSONObject>{
        // A 120 s timeout, longer than call's 40 s; firing disconnects the tracked connection and
        // makes the loaders' validity check false.
        val timedOut=AtomicBoolean(false)
        val guard=watchdog.schedule({timedOut.set(true);catalogConnection.get()?.disconnect()},120,TimeUnit.SECONDS)
        var published=""
        // Progress is published only when it was filtered with the query still in the search box
        // and its ids changed; e.g. two reports with the same ids for the same query cause one
        // filter pass.
        val observer=VodDownloadObserver({VodSearchCriteria(state.query)}){progress->activity.runOnUiThread{if(!stillValid()||state.series!=null)return@runOnUiThread
            status.text="Chargement progressif · ${progress.receivedLabel} · résultats provisoires"
            val signature="${progress.query}|${progress.items.joinToString(","){id(it)}}"
            if(signature!=published&&progress.query==state.query){published=signature;raw=progress.items;filterRows(false)}
        }}
        // Records each connection the loader opens and aborts at once when the load is stale or
        // timed out.
        fun trackedConnection(connection:HttpURLConnection?){catalogConnection.set(connection);if(connection!=null&&(!stillValid()||timedOut.get())){connection.disconnect();throw CancellationException()}}
        // The progressive loader is tried first; a null result falls through to catalogue.
        try{progressiveCatalogue?.invoke(body,::trackedConnection,{stillValid()&&!timedOut.get()},observer)?.let{return it}
            return catalogue!!.invoke(body,::trackedConnection,{stillValid()&&!timedOut.get()})
        }finally{guard.cancel(false);catalogConnection.set(null)}
    }
    /**
     * Closes both lists without closing the same Rows twice when raw is shown unfiltered.
     */
    private fun releaseRows(){
        (shown as? VodCatalog.Rows)?.close()
        if(raw!==shown)(raw as? VodCatalog.Rows)?.close()
    }
    /**
     * Filters raw by query and order on filterWorker; only the newest pass may update the grid.
     * preserveSelection keeps the saved first row, otherwise the grid starts at row 0.
     */
    private fun filterRows(preserveSelection:Boolean){if(!valid()||state.series!=null)return
        val requested=++filterVersion;filterJob?.cancel(true)
        val source=raw;val query=state.query;val order=state.order;val row=if(preserveSelection)state.first else 0;val selected=state.selected
        filterJob=filterWorker.submit{
            // Rows filter themselves and stop early once this pass is superseded; plain lists go
            // through VodPresentation.filter.
            try{val filtered=if(source is VodCatalog.Rows)source.filtered(query,order){valid()&&requested==filterVersion}else VodPresentation.filter(activity,account,kind,source,query,order)
                activity.runOnUiThread{
                    if(valid()&&requested==filterVersion&&state.series==null){
                        val previous=shown
                        shown=filtered
                        // The replaced list is closed unless it is still raw or the new result.
                        if(previous!==raw&&previous!==filtered)(previous as? VodCatalog.Rows)?.close()
                        // An empty result while loading continues reads as loading, since partial
                        // rows may still grow.
                        note.visibility=if(filtered.isEmpty())VISIBLE else GONE;note.text=if(loading)"Chargement…" else "Aucun titre pour cette recherche ou ce dossier."
                        posters.visibility=VISIBLE
                        episodes.visibility=GONE
                        search.isEnabled=true
                        renderGroups()
                        posters.show(filtered,selected,row)
                        // The counter shows the grid's 1-based selection, e.g. 4 / 120; an empty
                        // result also clears the hero.
                        counter.text=if(filtered.isEmpty()){current=null;hero.clear();"0 titre"}else"${posters.selectedIndex+1} / ${filtered.size}"
                        // Focus jumps to the grid once per folder change and never leaves the
                        // search field behind.
                        if(wantsPosterFocus&&state.menu==0&&!search.hasFocus()){
                            wantsPosterFocus=false
                            posters.post{if(valid()&&state.menu==0&&!search.hasFocus())posters.focus()}
                        }
                    }else if(filtered!==source)(filtered as? VodCatalog.Rows)?.close()
                }
            }catch(cancelled:CancellationException){}catch(error:Exception){activity.runOnUiThread{if(valid()&&requested==filterVersion){note.visibility=VISIBLE;note.text="Recherche interrompue : "+(error.message?:"réessayez ou utilisez Actualiser.");status.text=note.text}}}
        }
    }
    /**
     * Updates the counter and remembered selection, then stops if the same title is already in the
     * hero.
     */
    private fun select(item:JSONObject,index:Int){if(!allowed(item))return;if(state.series!=null)return;counter.text="${index+1} / ${shown.size}";state.selected=id(item);if(current?.let(::key)==key(item))return
        // Cached metadata shows at once; otherwise the hero shows the bare item while a fetch
        // waits.
        current=item;currentData=metadata[key(item)]?:JSONObject();hero.show(item,currentData);cancelMeta();if(metadata.containsKey(key(item)))return
        val requested=metaVersion;val selected=key(item);val guardRevision=BackendClient.revision
        // The 180 ms delay means fast scrolling fetches only for the title the cursor rests on,
        // because each new selection calls cancelMeta, which removes the pending task. Failures
        // are ignored and the hero keeps the bare item.
        val task=Runnable{if(!valid()||!allowed(item)||requested!=metaVersion)return@Runnable;metaJob=metadataWorker.submit{try{
            val stillValid={valid()&&requested==metaVersion&&allowed(item)&&current?.let(::key)==selected&&guardRevision==BackendClient.revision}
            val found=JSONObject(call("/api/metadata",JSONObject().put("kind",kind).put("id",id(item)).put("_refresh",forceMetadata),metaConnection,stillValid));activity.runOnUiThread{if(!stillValid())return@runOnUiThread;metadata[selected]=found;currentData=found;hero.show(item,found)}}catch(ignored:Exception){}}}
        pendingMeta=task;handler.postDelayed(task,180)}
    /**
     * The details dialog fetches related metadata through request directly, without call's
     * watchdog or connection slot.
     */
    internal fun activate(item:JSONObject){if(!allowed(item))return;hideMenus();VodDetails.show(activity,kind,item,{if(kind=="series")openSeries(it)else playFilm(it)},{toggle(it)}){itemKind,id->JSONObject().put("kind",itemKind).put("id",id).let{JSONObject(request("/api/metadata",it,null))}}}
    /**
     * Rereads FavoriteLibrary after the callback so the stars follow its stored set.
     */
    internal fun toggle(item:JSONObject){if(!allowed(item))return;favorite(item);stars=FavoriteLibrary.ids(activity);posters.refreshStars()}
    fun favoritesChanged(){stars=FavoriteLibrary.ids(activity);posters.refreshStars()}
    /**
     * Switches the frame to the episode list, cancels catalogue work, disables search and loads
     * series info on the worker; the result is dropped if another series opened or this one became
     * disallowed.
     */
    internal fun openSeries(item:JSONObject,force:Boolean=false){if(!allowed(item))return;cancelCatalog();cancelMeta();state.series=item;current=item;hero.show(item);posters.visibility=GONE;episodes.visibility=VISIBLE;search.isEnabled=false;caption.text="Saisons et épisodes";counter.text="";note.visibility=VISIBLE;note.text="Chargement des saisons…";episodeRows=emptyList();episodes.adapter=episodeAdapter;val requested=catalogVersion
        val stillValid={valid()&&requested==catalogVersion&&state.series==item&&allowed(item)}
        catalogJob=worker.submit{try{val root=JSONObject(call("/api/catalog",JSONObject().put("action","get_series_info").put("series_id",id(item)).put("_refresh",force),catalogConnection,stillValid));val episodes=root.optJSONObject("episodes")?:JSONObject();val queue=EpisodeSequence.flatten(episodes)
            // Maps each episode id to its position in the flattened queue, so a row knows where
            // playback order starts.
            val order=queue.mapIndexed{index,episode->episode.optString("id") to index}.toMap()
            // Season keys that are not numbers sort before numeric ones because a null number
            // compares lowest, e.g. special, 2, 10. Episodes without an id are dropped, and a
            // season left with none gets no header.
            val rows=mutableListOf<EpisodeRow>()
            // Seasons in numeric order, then by name; one header row per season followed by its episodes.
            episodes.keys().asSequence().toList().sortedWith(compareBy<String>{it.toIntOrNull()}.thenBy{it}).forEach{season->val items=episodes.optJSONArray(season)?:return@forEach;(0..<items.length()).mapNotNull{items.optJSONObject(it)}.filter{it.optString("id").isNotBlank()}.sortedBy{it.optInt("episode_num")}.takeIf{it.isNotEmpty()}?.let{rows += EpisodeRow(season,null);it.forEach{episode->rows += EpisodeRow(season,episode,order[episode.optString("id")]?:0)}}}
            // The note text is set even when hidden; it shows only when the queue is empty.
            activity.runOnUiThread{if(!stillValid())return@runOnUiThread;currentData=root;hero.show(item,root);episodeRows=rows;episodeQueue=queue;episodeAdapter.notifyDataSetChanged();note.visibility=if(queue.isEmpty())VISIBLE else GONE;note.text="Aucun épisode fourni par le serveur.";counter.text="${queue.size} épisodes"}}catch(error:Exception){activity.runOnUiThread{if(stillValid()){note.visibility=VISIBLE;note.text=error.message?:"Épisodes indisponibles. Utilisez Actualiser dans le menu."}}}}
        // Plays from the clicked episode onward in queue order; header rows have no episode and do
        // nothing.
        episodes.setOnItemClickListener{_,_,position,_->episodeRows.getOrNull(position)?.let{row->row.episode?.takeIf{allowed(item)}?.let{playEpisode(item,it,EpisodeSequence.from(episodeQueue,row.index))}}}
        // Left on the episode list opens the folder panel.
        episodes.setOnKeyListener{_,key,event->if(key==KeyEvent.KEYCODE_DPAD_LEFT&&event.action==KeyEvent.ACTION_DOWN){showGroups();true}else false}}
    /**
     * Back to the grid: a pending content update wins, otherwise loaded rows are refiltered at the
     * saved row, or the catalogue reloads if it never finished.
     */
    private fun closeSeries(){wantsPosterFocus=true;cancelCatalog();cancelMeta();state.series=null;current=null;search.isEnabled=true;if(!applyContentUpdate()){if(loaded)filterRows(true)else refresh()};hideMenus()}
    /**
     * A now-hidden numeric folder switches to all titles, a selected title no longer allowed is
     * hidden, and a disallowed series is closed.
     */
    fun preferencesChanged(){
        if(!valid())return
        stars=FavoriteLibrary.ids(activity)
        renderGroups()
        val folder=state.folder
        if(folder.matches("[0-9]+".toRegex())&&FolderPreferences.isHidden(activity,account,kind,folder)){selectGroup(VodGroup("all",if(kind=="movie")"Tous les films" else "Toutes les séries"));return}
        val current=this.current
        val deselectedResource=current!=null&&!allowed(current)
        if(deselectedResource){
            cancelMeta()
            hero.clear()
            // INVISIBLE keeps the layout; filterRows makes the grid visible again with the allowed
            // titles.
            posters.visibility=INVISIBLE
            episodes.visibility=INVISIBLE
        }
        if(state.series!=null){
            // A series that is still allowed only refreshes its stars.
            if(state.series?.let(::allowed)==true)posters.refreshStars()else{state.series=null;closeSeries()}
        }else filterRows(true)
    }
    // Hash of everything that can change what this browser may show.
    private fun accessFingerprint(): Int =
        (activity.getSharedPreferences("folders_$account",0).all.hashCode()*31+activity.getSharedPreferences("parental_$account",0).all.hashCode()*17+ParentalSession.allowed(account).hashCode()+FavoriteLibrary.ids(activity).hashCode())
    /**
     * Pausing cancels loads and the pending search filter. Resuming resets the fingerprint,
     * applies a pending update, reloads if nothing loaded, reopens a series whose episodes are
     * empty, rereads local history rows, then restarts guard.
     */
    fun setActive(value:Boolean){
        active=value
        posters.active=value
        art.setActive(value)
        if(value){current?.takeIf(::allowed)?.let{hero.show(it,currentData)}}
        handler.removeCallbacks(guard)
        if(!value){
            recovery.begin()
            cancelCatalog()
            cancelMeta()
            handler.removeCallbacks(filterLater)
        }
        else if(!closed){
            access=accessFingerprint()
            if(!applyContentUpdate()){
                if(!loaded)refresh()
                else state.series?.let{if(episodeRows.isEmpty())openSeries(it)else preferencesChanged()}?:run{if(state.folder=="history")raw=VodRecents.rows(activity,account,kind);preferencesChanged()}
            }
            handler.postDelayed(guard,1000)
        }
    }
    /**
     * Restarts guard on attach only while active, replacing any pending run.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); if (active) { handler.removeCallbacks(guard); handler.postDelayed(guard,1000) } }
    override fun onDetachedFromWindow() { handler.removeCallbacks(guard); super.onDetachedFromWindow() }
    private var swiping = false
    private var gestureAllowed = false
    private var touchX = 0f
    private var touchY = 0f
    private var touchAt = 0L
    /**
     * Hit-tests from the topmost child down, converting to each child's coordinates, and reports
     * whether the point lies on an EditText.
     */
    private fun textFieldAt(view: View, x: Float, y: Float): Boolean {
        if (view is EditText) return true
        if (view is ViewGroup) for (index in view.childCount - 1 downTo 0) {
            val child = view.getChildAt(index)
            if (child.visibility == VISIBLE && x >= child.left && x < child.right && y >= child.top && y < child.bottom &&
                textFieldAt(child, x - child.left, y - child.top)) return true
        }
        return false
    }
    /**
     * A left swipe over 52dp within 1100 ms, at least 1.5 times wider than tall, with one finger
     * and not starting on a text field, opens the folder panel and takes the gesture; e.g. dx
     * −60dp, dy 30dp qualifies since 60 > 45.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { touchX = event.x; touchY = event.y; touchAt = event.eventTime; swiping = false; gestureAllowed = !textFieldAt(this, event.x, event.y) }
            MotionEvent.ACTION_MOVE -> { val dx = event.x - touchX; val dy = event.y - touchY
                if (!swiping && gestureAllowed && event.eventTime - touchAt < 1100 && dx < -dp(52) && abs(dx) > abs(dy) * 1.5f) { swiping = true; showGroups(); return true } }
            MotionEvent.ACTION_POINTER_DOWN -> gestureAllowed = false
        }
        return swiping || super.onInterceptTouchEvent(event)
    }
    /**
     * Once a swipe is taken, the rest of the gesture is consumed until up or cancel.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean { if (swiping) { if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) swiping = false; return true }; return super.onTouchEvent(event) }
    /**
     * Left with the panel hidden opens it, unless focus is in a text field or inside the poster
     * grid, where the key is dispatched normally.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT && state.menu == 0 && findFocus() !is EditText && findFocus()?.let(posterDescendants()::contains) != true) { showGroups(); return true }
        return super.dispatchKeyEvent(event)
    }
    // The poster grid and every view nested in it.
    private fun posterDescendants(): List<View> {
        // Collects depth-first starting with the grid itself; the list is rebuilt on each key
        // press that reaches the check.
        fun nodes(view: View): List<View> {
            val list = mutableListOf(view)
            if (view is ViewGroup) for (index in 0 until view.childCount) list.addAll(nodes(view.getChildAt(index)))
            return list
        }
        return nodes(posters)
    }
    /**
     * closed makes valid false so queued UI callbacks drop out, rows are closed and the executors
     * interrupted; the browser cannot be reused afterwards.
     */
    fun close() { recovery.begin(); releaseRows(); closed=true; active=false; posters.active=false; cancelCatalog(); cancelMeta(); handler.removeCallbacksAndMessages(null); art.close(); worker.shutdownNow(); filterWorker.shutdownNow(); metadataWorker.shutdownNow(); watchdog.shutdownNow() }
    /**
     * A null episode marks a season header; index is the episode's position in episodeQueue, -1
     * for headers.
     */
    private data class EpisodeRow(val season:String,val episode:JSONObject?,val index:Int=-1)
}
