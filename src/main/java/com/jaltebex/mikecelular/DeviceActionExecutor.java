/*
 * Runs one assist action on the device. Each request is logged, passed through the policy engine,
 * then dispatched by action id to a branch that either does the work directly and returns a
 * result, or builds an Intent for another app that is launched only if some activity can handle
 * it. Routines reuse the same entry point for each of their steps, so every step is checked by the
 * policy again. Many branches read or write the private "mike" shared preferences or call the
 * static notification listener and notification memory. The notification read branches refuse
 * while the keyguard is locked unless read_notifications_on_lock is set, and they report readiness
 * without returning the text.
 */
package com.jaltebex.mikecelular;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.view.KeyEvent;

import java.util.List;
import java.util.Locale;

/**
 * Holds no per-request state beyond its final registry and policy instances. Each call needs the
 * current Activity, which supplies system services, preferences and the launches.
 */
public final class DeviceActionExecutor {
  /**
   * State is a short code the caller can branch on, such as failed, blocked, prepared or executed;
   * message is the user-facing Portuguese text.
   */
  public static final class ActionResult {
    public final String state; public final String message;
    public ActionResult(String state, String message){this.state=state;this.message=message;}
  }
  /**
   * The same registry feeds the policy engine and the risk lookup for routine steps, so both use
   * the same risk for each id.
   */
  private final DeviceActionRegistry registry=new DeviceActionRegistry();
  private final AssistPolicyEngine policy=new AssistPolicyEngine(registry);

  /**
   * explicitConfirmation and unlocked go straight to the policy and, for routines, to every step.
   * args may be null; each branch then uses its defaults, such as a 60-second timer or an 8:00
   * alarm, or fails on empty text.
   */
  public ActionResult execute(Activity activity, AssistAction action, Bundle args,
                              boolean explicitConfirmation, boolean unlocked){
    // Checked before logging, because the log call below reads action.id and takes the activity.
    if(activity==null||action==null) return new ActionResult("failed","Ação ausente.");
    // Logged before the policy check, so blocked and unconfirmed requests also leave a trace. The
    // risk shown is the one the caller sent, which may differ from the registry's.
    MikeDiagnosticsLog.info(activity, "action", "requested", "id="+action.id+",risk="+action.risk+",confirmed="+explicitConfirmation+",unlocked="+unlocked);
    AssistPolicyEngine.Decision decision=policy.evaluate(action, explicitConfirmation, unlocked);
    // A blocked decision returns with no side effects, so no branch below runs for unknown or N3
    // ids.
    if(decision==AssistPolicyEngine.Decision.BLOCKED) {
      MikeDiagnosticsLog.warn(activity, "action", "blocked", "id="+action.id+",policy=blocked");
      return new ActionResult("blocked","Ação bloqueada pela política.");
    }
    // Nothing runs here. For an N2 action, only a later call with explicitConfirmation true and an
    // unlocked screen gets past the policy.
    if(decision==AssistPolicyEngine.Decision.NEEDS_CONFIRMATION) {
      MikeDiagnosticsLog.info(activity, "action", "confirmation_required", "id="+action.id);
      return new ActionResult("awaiting_confirmation","Confirmação explícita necessária.");
    }
    // Routines are dispatched before the intent chain because they return one combined result
    // built from several nested execute calls. A null args bundle or a missing routine key yields
    // an empty routine name.
    if("android.routine.run".equals(action.id))return executeRoutine(activity,args!=null?args.getString("routine",""):"",explicitConfirmation,unlocked);

    // Every branch below either returns its own result or assigns intent, which then goes through
    // the resolve check at the end. App launches use either an exact-match allowlist or, for the
    // smart-home branch, two fixed provider names mapped to fixed packages. A null launch intent
    // means the package is missing or has no launcher activity. Phone numbers must be an optional
    // plus, one digit, then six or more digits, spaces, parentheses or hyphens, so "+55 11 9999"
    // passes and "12345" fails. A null args fails that pattern before body is read.
    Intent intent;
    // Timer seconds are at least 1 (default 60), and alarm time is clamped to hours 0-23 and
    // minutes 0-59. A reminder needs text and a delay of at least 1000 ms; its request code comes
    // from the clock masked to a non-negative int. Volume is clamped to the stream maximum and
    // reported as a rounded percentage, so level 7 of max 15 gives 47%. The flashlight uses the
    // first camera reporting a flash, and it switches off when args is null. Storage divides bytes
    // by 2^30 and truncates, so 1.9 GiB shows as 1. A notification pause defaults to 600000 ms,
    // has a minimum of 1000 ms, and reports at least 1 minute.
    if("android.timer.create".equals(action.id)){intent=new Intent(android.provider.AlarmClock.ACTION_SET_TIMER);intent.putExtra(android.provider.AlarmClock.EXTRA_LENGTH,args!=null?Math.max(1,args.getInt("seconds",60)):60);intent.putExtra(android.provider.AlarmClock.EXTRA_MESSAGE,"Timer criado pela Mike");}
    else if("android.app.open".equals(action.id)){String packageName=args!=null?args.getString("package","").trim():"";if(!isAllowedAppPackage(packageName))return new ActionResult("blocked","Aplicativo fora da allowlist da Mike.");intent=activity.getPackageManager().getLaunchIntentForPackage(packageName);if(intent==null)return new ActionResult("failed","Aplicativo não instalado ou sem tela de abertura.");}
    else if("android.note.create".equals(action.id)){String text=args!=null?args.getString("text","").trim():"";if(text.isEmpty())return new ActionResult("failed","Nota vazia.");new MikeNotesStore(activity).add(text);return new ActionResult("saved","Anotação salva localmente neste aparelho.");}
    else if("android.goal.create".equals(action.id)){String goal=args!=null?args.getString("text","").trim():"";if(goal.isEmpty())return new ActionResult("failed","Meta vazia.");return MikeGoalsStore.add(activity.getSharedPreferences("mike",Context.MODE_PRIVATE),goal)?new ActionResult("saved","Meta salva somente neste aparelho."):new ActionResult("failed","Não foi possível salvar; use uma meta curta e mantenha até 20 metas locais.");}
    else if("android.reminder.create".equals(action.id)){String text=args!=null?args.getString("text","").trim():"";long delay=args!=null?args.getLong("delay_ms",0L):0L;if(text.isEmpty()||delay<1000L)return new ActionResult("failed","Lembrete ou prazo inválido.");AlarmManager alarm=(AlarmManager)activity.getSystemService(Activity.ALARM_SERVICE);Intent reminder=new Intent(activity,MikeReminderReceiver.class).putExtra("text",text);int requestCode=(int)(System.currentTimeMillis()&0x7fffffff);PendingIntent pending=PendingIntent.getBroadcast(activity,requestCode,reminder,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);if(alarm==null)return new ActionResult("failed","AlarmManager indisponível.");alarm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+delay,pending);return new ActionResult("scheduled","Lembrete agendado neste aparelho. Verifique a permissão de notificações.");}
    else if("android.alarm.create".equals(action.id)){intent=new Intent(android.provider.AlarmClock.ACTION_SET_ALARM);intent.putExtra(android.provider.AlarmClock.EXTRA_HOUR,args!=null?Math.max(0,Math.min(23,args.getInt("hour",8))):8);intent.putExtra(android.provider.AlarmClock.EXTRA_MINUTES,args==null?0:Math.max(0,Math.min(59,args.getInt("minute",0))));intent.putExtra(android.provider.AlarmClock.EXTRA_MESSAGE,args==null?"Alarme criado pela Mike":args.getString("message","Alarme criado pela Mike"));}
    else if("android.calendar.event.create".equals(action.id)){String title=args!=null?args.getString("title","").trim():"";if(title.isEmpty())return new ActionResult("failed","Título do evento vazio.");intent=new Intent(Intent.ACTION_INSERT,android.provider.CalendarContract.Events.CONTENT_URI);intent.putExtra(android.provider.CalendarContract.Events.TITLE,title);if(args!=null&&args.containsKey("begin_ms"))intent.putExtra(android.provider.CalendarContract.EXTRA_EVENT_BEGIN_TIME,args.getLong("begin_ms"));if(args!=null&&args.containsKey("end_ms"))intent.putExtra(android.provider.CalendarContract.EXTRA_EVENT_END_TIME,args.getLong("end_ms"));}
    else if("android.camera.open".equals(action.id))intent=new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
    else if("android.contacts.open".equals(action.id))intent=new Intent(Intent.ACTION_VIEW,android.provider.ContactsContract.Contacts.CONTENT_URI);
    else if("android.volume.settings".equals(action.id))intent=new Intent(Settings.ACTION_SOUND_SETTINGS);
    else if("android.wifi.settings".equals(action.id))intent=new Intent(Settings.ACTION_WIFI_SETTINGS);
    else if("android.bluetooth.settings".equals(action.id))intent=new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
    else if("android.display.settings".equals(action.id))intent=new Intent(Settings.ACTION_DISPLAY_SETTINGS);
    else if("android.accessibility.settings".equals(action.id))intent=new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
    else if("android.volume.set".equals(action.id)){AudioManager audio=(AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);if(audio==null)return new ActionResult("failed","Controle de áudio indisponível.");int max=audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC),current=audio.getStreamVolume(AudioManager.STREAM_MUSIC),level=args==null?current:args.getInt("level",current);level=Math.max(0,Math.min(max,level));audio.setStreamVolume(AudioManager.STREAM_MUSIC,level,0);return new ActionResult("executed","Volume de mídia ajustado para "+Math.round(level*100f/Math.max(1,max))+"%.");}
    else if("android.web.search".equals(action.id)){String query=args!=null?args.getString("query","").trim():"";if(query.isEmpty())return new ActionResult("failed","Consulta vazia.");intent=new Intent(Intent.ACTION_WEB_SEARCH);intent.putExtra(android.app.SearchManager.QUERY,query);}
    else if("android.media.open".equals(action.id))intent=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MUSIC);
    else if("android.home.open".equals(action.id)){String provider=args==null?"home_assistant":args.getString("provider","home_assistant").trim().toLowerCase(Locale.ROOT);String packageName;if("home_assistant".equals(provider)||"homeassistant".equals(provider))packageName="io.homeassistant.companion.android";else if("google_home".equals(provider)||"googlehome".equals(provider))packageName="com.google.android.apps.chromecast.app";else return new ActionResult("blocked","Provedor de casa conectada não permitido.");intent=activity.getPackageManager().getLaunchIntentForPackage(packageName);if(intent==null)return new ActionResult("failed","O aplicativo autorizado de casa conectada não está instalado.");}
    else if("android.media.control".equals(action.id)){String command=args==null?"play_pause":args.getString("command","play_pause").trim().toLowerCase(Locale.ROOT);int keyCode;if("play".equals(command)||"pause".equals(command)||"play_pause".equals(command))keyCode=KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;else if("next".equals(command))keyCode=KeyEvent.KEYCODE_MEDIA_NEXT;else if("previous".equals(command)||"prev".equals(command))keyCode=KeyEvent.KEYCODE_MEDIA_PREVIOUS;else return new ActionResult("failed","Comando de mídia não permitido.");AudioManager audio=(AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);if(audio==null)return new ActionResult("failed","Controle de mídia indisponível.");audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,keyCode));audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,keyCode));return new ActionResult("executed","Comando de mídia enviado ao reprodutor ativo.");}
    else if("android.flashlight.toggle".equals(action.id)){if(activity.checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED)return new ActionResult("failed","Conceda a permissão da câmera para controlar a lanterna.");boolean enabled=args!=null&&args.getBoolean("enabled",true);try{CameraManager manager=(CameraManager)activity.getSystemService(Context.CAMERA_SERVICE);String chosen=null;for(String id:manager.getCameraIdList()){CameraCharacteristics characteristics=manager.getCameraCharacteristics(id);Boolean flash=characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);if(Boolean.TRUE.equals(flash)){chosen=id;break;}}if(chosen==null)return new ActionResult("failed","Este aparelho não informou uma lanterna controlável.");manager.setTorchMode(chosen,enabled);return new ActionResult("executed",enabled?"Lanterna ligada neste celular.":"Lanterna desligada neste celular.");}catch(Exception e){return new ActionResult("failed","Não foi possível controlar a lanterna: "+e.getMessage());}}
    else if("android.map.open".equals(action.id)){String destination=args!=null?args.getString("destination","").trim():"";if(destination.isEmpty())return new ActionResult("failed","Destino vazio.");intent=new Intent(Intent.ACTION_VIEW,Uri.parse("geo:0,0?q="+Uri.encode(destination)));}
    else if("android.call.prepare".equals(action.id)){String phone=args!=null?args.getString("phone","").trim():"";if(!phone.matches("\\+?[0-9][0-9 ()-]{6,}"))return new ActionResult("failed","Número de telefone inválido.");intent=new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+Uri.encode(phone)));}
    else if("android.message.prepare".equals(action.id)){String phone=args==null?"":args.getString("phone","").trim();if(!phone.matches("\\+?[0-9][0-9 ()-]{6,}"))return new ActionResult("failed","Número do destinatário inválido.");intent=new Intent(Intent.ACTION_SENDTO,Uri.parse("smsto:"+Uri.encode(phone)));intent.putExtra("sms_body",args.getString("body",""));}
    else if("android.battery.status".equals(action.id)){BatteryManager battery=(BatteryManager)activity.getSystemService(Context.BATTERY_SERVICE);if(battery==null)return new ActionResult("failed","Bateria indisponível.");int value=battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);return new ActionResult("verified",value>=0?"Bateria do celular: "+value+"%." :"Não foi possível consultar a bateria.");}
    else if("android.storage.status".equals(action.id)){StatFs fs=new StatFs(Environment.getDataDirectory().getPath());long free=fs.getAvailableBytes()/1073741824L,total=fs.getTotalBytes()/1073741824L;return new ActionResult("verified","Armazenamento: "+free+" GB livres de aproximadamente "+total+" GB.");}
    else if("android.notifications.settings".equals(action.id))intent=new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
    else if("android.notifications.pause".equals(action.id)){long pauseMillis=args==null?600000L:Math.max(1000L,args.getLong("duration_ms",600000L));activity.getSharedPreferences("mike",Context.MODE_PRIVATE).edit().putLong("notification_pause_until",System.currentTimeMillis()+pauseMillis).apply();MikeNotificationListenerService.stopSpeech();return new ActionResult("paused","Leitura de notificações pausada por "+Math.max(1L,pauseMillis/60000L)+" minuto(s).");}
    else if("android.notifications.resume".equals(action.id)){activity.getSharedPreferences("mike",Context.MODE_PRIVATE).edit().putLong("notification_pause_until",0L).putBoolean("read_notifications_enabled",true).apply();return new ActionResult("resumed","Leitura de notificações retomada, se o acesso especial continuar ativo.");}
    else if("android.notifications.stop".equals(action.id)){activity.getSharedPreferences("mike",Context.MODE_PRIVATE).edit().putBoolean("read_notifications_enabled",false).putLong("notification_pause_until",0L).apply();MikeNotificationListenerService.stopSpeech();MikeNotificationMemory.clear();return new ActionResult("stopped","Leitura de notificações desativada e memória limpa.");}
    else if("android.notifications.speech.stop".equals(action.id)){MikeNotificationListenerService.stopSpeech();return new ActionResult("stopped","Fala atual interrompida.");}
    else if("android.notifications.read_last".equals(action.id)){KeyguardManager keyguard=(KeyguardManager)activity.getSystemService(Context.KEYGUARD_SERVICE);boolean locked=keyguard!=null&&keyguard.isKeyguardLocked();if(locked&&!activity.getSharedPreferences("mike",Context.MODE_PRIVATE).getBoolean("read_notifications_on_lock",false))return new ActionResult("blocked","Conteúdo da última notificação protegido enquanto a tela está bloqueada.");String last=MikeNotificationMemory.last();return last.isEmpty()?new ActionResult("empty","Ainda não há uma notificação autorizada na memória da Mike."):new ActionResult("ready","Última notificação autorizada pronta para leitura.");}
    else if("android.notifications.read_recent".equals(action.id)){KeyguardManager keyguard=(KeyguardManager)activity.getSystemService(Context.KEYGUARD_SERVICE);boolean locked=keyguard!=null&&keyguard.isKeyguardLocked();if(locked&&!activity.getSharedPreferences("mike",Context.MODE_PRIVATE).getBoolean("read_notifications_on_lock",false))return new ActionResult("blocked","Conteúdo das notificações protegido enquanto a tela está bloqueada.");String recent=MikeNotificationMemory.recentJoined();return recent.isEmpty()?new ActionResult("empty","Ainda não há notificações autorizadas na memória da Mike."):new ActionResult("ready","Notificações recentes autorizadas prontas para leitura.");}
    else if("android.device.status".equals(action.id))return new ActionResult("verified","Estado disponível na tela Assist.");
    else return new ActionResult("failed","Executor não cadastrado.");
    if("android.security.change".equals(action.id))return new ActionResult("blocked","Alterações de segurança exigem fluxo administrativo separado; nada foi executado.");
    // resolveActivity returns null when no installed activity handles the intent. Checking first
    // turns what would be an ActivityNotFoundException from startActivity into a failed result.
    if(intent.resolveActivity(activity.getPackageManager())==null)return new ActionResult("failed","Nenhum app compatível foi encontrado.");
    activity.startActivity(intent);
    // Prepared means only that another app was opened with the request; nothing there is confirmed
    // as done. Routines still count this state as a completed step.
    return new ActionResult("prepared","Ação preparada no app oficial; confirme lá quando necessário.");
  }

  /**
   * Runs each step of a named routine in order through execute. Every step gets its own policy
   * decision, using the same confirmation and unlock flags as the routine request.
   */
  private ActionResult executeRoutine(Activity activity,String routine,boolean explicitConfirmation,boolean unlocked){
    List<MikeRoutineRegistry.Step> steps=MikeRoutineRegistry.steps(routine);
    // An unknown routine fails before any step runs.
    if(steps.isEmpty())return new ActionResult("failed","Rotina não cadastrada; nada foi executado.");
    int completed=0;
    for(MikeRoutineRegistry.Step step:steps){
      // The step's action is built with the registry's risk for its id. In the code shown, that
      // field is read only by the request log, since the policy looks the risk up again.
      AssistAction.Risk risk=registry.riskOf(step.actionId);
      ActionResult result=execute(activity,new AssistAction(step.actionId,"1",risk,step.actionId),step.arguments(),explicitConfirmation,unlocked);
      // Only prepared and executed count as success. A step that returns saved, scheduled,
      // verified, awaiting_confirmation or blocked halts the routine, and steps already run are
      // not undone. With three steps where the second returns saved, the result is partial after 1
      // step.
      if(!"prepared".equals(result.state)&&!"executed".equals(result.state))
        return new ActionResult("partial","Rotina "+MikeRoutineRegistry.label(routine)+" parou após "+completed+" etapa(s): "+result.message);
      completed++;
    }
    // Reached only when every step succeeded, so completed equals the number of steps.
    return new ActionResult("routine_executed","Rotina "+MikeRoutineRegistry.label(routine)+" executada: "+completed+" etapa(s).");
  }

  /**
   * Exact, case-sensitive match on the already trimmed name. An empty or unlisted package is
   * blocked before any launch intent is requested.
   */
  private boolean isAllowedAppPackage(String packageName) {
    return "com.whatsapp".equals(packageName) || "com.whatsapp.w4b".equals(packageName) ||
        "org.telegram.messenger".equals(packageName) || "com.google.android.youtube".equals(packageName) ||
        "com.google.android.apps.maps".equals(packageName) || "com.google.android.calendar".equals(packageName) ||
        "com.google.android.contacts".equals(packageName) || "com.android.settings".equals(packageName) ||
        "com.spotify.music".equals(packageName) || "com.google.android.apps.chromecast.app".equals(packageName) ||
        "com.amazon.dee.app".equals(packageName) || "io.homeassistant.companion.android".equals(packageName);
  }
}
