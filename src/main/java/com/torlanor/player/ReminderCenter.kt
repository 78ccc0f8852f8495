/*
 * Keeps reminder jobs as a JSON array in private SharedPreferences and turns them into
 * AlarmManager broadcasts and notifications for one active account at a time. Programme jobs come
 * from a TV guide dialog and subscription jobs from expiry data. Each job is saved first, then
 * armed only if it belongs to the active account, reminders are enabled for it and it has not
 * fired. fire, given a job key, marks the job fired before posting a notification whose id is the
 * key's hash, and poll catches up due jobs from an Activity. Every save rewrites the whole list.
 */
package com.torlanor.player

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONObject

object ReminderCenter {
 private const val CHANNEL="torlanor_reminders"
 private fun prefs(c:Context):SharedPreferences=c.getSharedPreferences("reminders_v24",Context.MODE_PRIVATE)
 /**
  * Missing or corrupt stored JSON yields an empty array instead of an exception, so callers just
  * see no jobs.
  */
 private fun all(c:Context)=try{JSONArray(prefs(c).getString("jobs","[]"))}catch(e:Throwable){JSONArray()}
 /**
  * Entries that are not objects are skipped, and the list is a fresh copy, so edits persist only
  * through save.
  */
 private fun list(c:Context):MutableList<JSONObject>{val out=mutableListOf<JSONObject>();val stored=all(c);for(i in 0 until stored.length())stored.optJSONObject(i)?.let(out::add);return out}
 // only the 120 most recent jobs are kept
 private fun save(c:Context,jobs:List<JSONObject>)=prefs(c).edit().putString("jobs",JSONArray(jobs.takeLast(120)).toString()).commit()
 private fun alarm(c:Context)=DeviceServices.get(c,AlarmManager::class.java)
 /**
  * Before Android 12 exact alarms need no special access, so this is true without asking
  * AlarmManager.
  */
 fun exact(c:Context)=Build.VERSION.SDK_INT<Build.VERSION_CODES.S||alarm(c).canScheduleExactAlarms()
 fun enabled(c:Context,account:String)=prefs(c).getBoolean("enabled_$account",true)
 /**
  * Switching accounts cancels the alarms of every stored job, whatever its account. reschedule
  * then re-arms only the new account's jobs, because schedule checks the stored active value.
  */
 fun activate(c:Context,account:String){ if(prefs(c).getString("active","")==account)return
   list(c).forEach{alarm(c).cancel(pending(c,it.optString("key")))}
   prefs(c).edit().putString("active",account).apply(); reschedule(c)
 }
 /**
  * Jobs stay stored, but with no active account schedule and fire reject all of them until
  * activate runs again.
  */
 fun deactivate(c:Context){ list(c).forEach{alarm(c).cancel(pending(c,it.optString("key")))}; prefs(c).edit().remove("active").apply(); DeviceServices.get(c,NotificationManager::class.java).cancelAll() }
 // the key in the data uri keeps each job's intent distinct
 private fun pending(c:Context,key:String)=PendingIntent.getBroadcast(c,0,Intent(c,ReminderReceiver::class.java).setAction("com.torlanor.player.REMIND").setData(Uri.parse("torlanor:reminder/$key")).putExtra("key",key),PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
 /**
  * Returns without arming a job that has fired, belongs to another account, is disabled or has no
  * positive time. The stored seconds become milliseconds for AlarmManager.
  */
 private fun schedule(c:Context,job:JSONObject){
   if(job.optBoolean("fired")||job.optString("account")!=prefs(c).getString("active",""))return
   val account=job.optString("account"); if(!enabled(c,account))return
   val at=job.optLong("at")*1000L; if(at<=0L)return
   val intent=pending(c,job.optString("key"))
   // A time already past is pushed one second ahead so the alarm still fires instead of being
   // dropped.
   if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M){alarm(c).setExact(AlarmManager.RTC_WAKEUP,maxOf(at,System.currentTimeMillis()+1000L),intent);return}
   // If exact access is missing or revoked with a SecurityException, the inexact idle-allowed
   // alarm is used, and the system may deliver it late.
   try{
     if(exact(c))alarm(c).setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,maxOf(at,System.currentTimeMillis()+1000L),intent)
     else alarm(c).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,maxOf(at,System.currentTimeMillis()+1000L),intent)
   }catch(e:SecurityException){ alarm(c).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,maxOf(at,System.currentTimeMillis()+1000L),intent) }
 }
 /**
  * Jobs whose until is before now are dropped before arming. For example, until=1000 and now=1001
  * removes the job, while until=1001 keeps it.
  */
 @Synchronized fun reschedule(c:Context){
  removeSports(c)
  val now=System.currentTimeMillis()/1000
  val kept=list(c).filter{it.optLong("until")>=now}
  save(c,kept); kept.forEach{schedule(c,it)}
 }
 /**
  * Cancels both the alarm and the notification with id key.hashCode(), the same id fire posts
  * under. With no sport jobs it returns before any write.
  */
 @Synchronized fun removeSports(c:Context){
  val jobs=list(c); val sports=jobs.filter{it.optString("kind")=="sport"}; if(sports.isEmpty())return
  val notifications=DeviceServices.get(c,NotificationManager::class.java)
  for(job in sports){val key=job.optString("key");alarm(c).cancel(pending(c,key));notifications.cancel(key.hashCode())}
  save(c,jobs.filterNot{it.optString("kind")=="sport"})
 }
 /**
  * The key is built from account, stream_id and start, so choosing the same programme again
  * replaces the earlier job instead of adding a second one.
  */
 @Synchronized fun programme(a:Activity,account:String,channel:JSONObject,event:JSONObject){
  if(event.optLong("start")<=System.currentTimeMillis()/1000){Toast.makeText(a,"Choisissez un programme à venir.",Toast.LENGTH_LONG).show();return}
  val labels=arrayOf("Au début du programme","5 minutes avant","10 minutes avant","15 minutes avant")
  AlertDialog.Builder(a).setTitle("Rappel · "+event.optString("title")).setItems(labels){_,idx->
   val lead=listOf(0,5,10,15)[idx]
   val key=ReminderRules.key(account,"programme:${channel.optString("stream_id")}:${event.optLong("start")}")
   val jobs=list(a).filterNot{it.optString("key")==key}.toMutableList()
   val job=JSONObject().put("key",key).put("account",account).put("kind","programme").put("title",event.optString("title")).put("channel",channel.optString("name")).put("at",maxOf(System.currentTimeMillis()/1000+1,event.optLong("start")-lead*60)).put("until",event.optLong("end")).put("fired",false).put("seen",false)
   // activate must come before schedule, since schedule ignores jobs of an inactive account.
   // Re-arming the same PendingIntent replaces the alarm rather than adding one.
   jobs.add(job);save(a,jobs);activate(a,account);schedule(a,job);permissions(a)
   Toast.makeText(a,"Rappel enregistré.",Toast.LENGTH_LONG).show()
  }.setNegativeButton("Annuler",null).show()
 }
 /**
  * Lists only programmes whose until is strictly after now. Deleting re-reads the stored list, so
  * only that key is dropped from the current state.
  */
 fun programmes(a:Activity,account:String){
  val items=list(a).filter{it.optString("kind")=="programme"&&it.optString("account")==account&&it.optLong("until")>System.currentTimeMillis()/1000}
  val dialog=AlertDialog.Builder(a).setTitle("Rappels de programmes")
  if(items.isEmpty())dialog.setMessage("Choisissez un programme futur dans le guide TV pour créer un rappel.")
  else dialog.setItems(items.map{"${it.optString("title")} · ${it.optString("channel")}"}.toTypedArray()){_,i->
   AlertDialog.Builder(a).setTitle(items[i].optString("title")).setMessage("Supprimer ce rappel ?").setPositiveButton("Supprimer"){_,_->
    alarm(a).cancel(pending(a,items[i].optString("key"))); save(a,list(a).filterNot{it.optString("key")==items[i].optString("key")})
   }.setNegativeButton("Conserver",null).show()
  }
  dialog.setNegativeButton("Fermer",null).show()
 }
 /**
  * The token joins the expiry state and date, and an unchanged token returns early, so repeated
  * refreshes do not rebuild jobs. Stale data and blank accounts are ignored.
  */
 @Synchronized fun subscription(c:Context,account:String,data:JSONObject){
  if(account.isBlank()||data.optBoolean("stale"))return
  activate(c,account)
  val token="${data.optString("expiry_state")}:${data.optLong("expires_at")}"
  if(prefs(c).getString("subscription_$account","")==token)return
  prefs(c).edit().putString("subscription_$account",token).apply()
  // Any state other than "dated" gives 0, which removes all of this account's subscription jobs
  // and creates none.
  val exp=if(data.optString("expiry_state")=="dated")data.optLong("expires_at") else 0L
  val now=System.currentTimeMillis()/1000
  val jobs=list(c)
  // Alarms are cancelled while the outdated jobs are still in the list, because their keys are
  // needed to rebuild the PendingIntents.
  jobs.filter{it.optString("account")==account&&it.optString("kind")=="subscription"&&it.optLong("expiry")!=exp}.forEach{alarm(c).cancel(pending(c,it.optString("key")))}
  jobs.removeAll(jobs.filter{it.optString("account")==account&&it.optString("kind")=="subscription"&&it.optLong("expiry")!=exp})
  if(exp>now){
   val current=ReminderRules.expiryDays(exp,now)
   // Each of the 7-day and 3-day points is added if it is new and either still in the future or
   // equal to ReminderRules.expiryDays. For example, with expiry five days away the 7-day point is
   // past, so only the 3-day job is added unless expiryDays returns 7.
   for(d in listOf(7,3)){
     val at=exp-d*86400L
     val key=ReminderRules.key(account,"expiry:$exp:$d")
     if(jobs.none{it.optString("key")==key}&&(at>now||(current!=null&&current==d)))
      jobs.add(JSONObject().put("key",key).put("account",account).put("kind","subscription").put("at",maxOf(now+1,at)).put("until",exp).put("expiry",exp).put("days",d).put("fired",false).put("seen",false))
   }
  }
  save(c,jobs); jobs.forEach{schedule(c,it)}
 }
 /**
  * Unknown keys, fired jobs, inactive or disabled accounts and expired jobs return silently.
  */
 @Synchronized fun fire(c:Context,key:String){
  removeSports(c)
  val jobs=list(c); val job=jobs.firstOrNull{it.optString("key")==key}?:return
  val now=System.currentTimeMillis()/1000
  if(job.optBoolean("fired")||job.optString("account")!=prefs(c).getString("active","")||!enabled(c,job.optString("account"))||job.optLong("until")<now)return
  // The fired flag is saved before any notification work. So a job is not retried even when the
  // notification permission check below returns early.
  job.put("fired",true); save(c,jobs)
  val notifications=DeviceServices.get(c,NotificationManager::class.java)
  // Creating a channel that already exists with this id does not duplicate it, so this runs on
  // every fire.
  if(Build.VERSION.SDK_INT>=26)notifications.createNotificationChannel(NewerApi.notificationChannel(CHANNEL,"Abonnement et programmes",NotificationManager.IMPORTANCE_DEFAULT))
  if(Build.VERSION.SDK_INT>=33&&c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)return
  // Using the key's hash as the request code keeps each job's open intent separate under
  // FLAG_UPDATE_CURRENT.
  val open=PendingIntent.getActivity(c,key.hashCode(),Intent(c,MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
  val text=if(job.optString("kind")=="programme") "${job.optString("title")} · ${job.optString("channel")}" else "Votre abonnement arrive à échéance dans ${job.optInt("days")} jours ou moins."
  val builder=if(Build.VERSION.SDK_INT>=26)NewerApi.notificationBuilder(c,CHANNEL)else @Suppress("DEPRECATION") Notification.Builder(c)
  notifications.notify(key.hashCode(),builder.setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(if(job.optString("kind")=="programme") "Rappel de programme" else "Fin d’abonnement proche").setContentText(text).setStyle(Notification.BigTextStyle().bigText(text)).setContentIntent(open).setAutoCancel(true).build())
 }
 /**
  * Fires due, unfired jobs of the active account directly, which covers alarms that arrive late.
  * fire rechecks every condition itself.
  */
 @Synchronized fun poll(a:Activity){
  removeSports(a)
  val active=prefs(a).getString("active",""); val now=System.currentTimeMillis()/1000
  list(a).filter{it.optString("account")==active&&!it.optBoolean("fired")&&it.optLong("at")<=now}.forEach{fire(a,it.optString("key"))}
  // Only the first fired, unseen, unexpired job is marked seen per call.
  val jobs=list(a); val unseen=jobs.firstOrNull{it.optString("account")==active&&it.optBoolean("fired")&&!it.optBoolean("seen")&&it.optLong("until")>now&&enabled(a,active?:"")}?:return
  unseen.put("seen",true);save(a,jobs)
 }
 fun permissions(a:Activity){ if(Build.VERSION.SDK_INT>=33&&a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)!=PackageManager.PERMISSION_GRANTED)a.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS),241) }
 /**
  * Option 0 flips the per-account flag, cancels all alarms and lets reschedule re-arm only if
  * reminders are now enabled, then calls changed. Option 2 opens the exact-alarm screen on API 31
  * and later, and any failure to start it is ignored.
  */
 fun settings(a:Activity,account:String,changed:()->Unit){
  val labels=arrayOf("Activer / désactiver les rappels","Autoriser les notifications Android","Autoriser les rappels à l’heure précise")
  AlertDialog.Builder(a).setTitle("Rappels · "+(if(enabled(a,account))"activés"else"désactivés")+(if(exact(a))" · précis"else" · horaires approximatifs"))
   .setItems(labels){_,i->when(i){
    0->{prefs(a).edit().putBoolean("enabled_$account",!enabled(a,account)).apply();list(a).forEach{alarm(a).cancel(pending(a,it.optString("key")))};reschedule(a);changed()}
    1->permissions(a)
    2-> if(Build.VERSION.SDK_INT>=31)try{a.startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,Uri.parse("package:${a.packageName}")))}catch(e:Throwable){}
   }}.setNegativeButton("Fermer",null).show()
 }
}
