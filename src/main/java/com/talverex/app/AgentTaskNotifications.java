/*
 * Turns agent task state into one Android notification per task row, and accepts bridge calls that
 * change that state. bridge checks the payload and the ready task registration, then hands claim,
 * event and ack calls to AgentTaskState while the registration stays active. A render pass runs
 * every second on the main looper and after any accepted change. Each pass snapshots the rows,
 * hides terminal rows after a grace period, builds quick-answer, stop and detail actions, and
 * reposts a row only when its signature has changed. Every method that touches the shared sets and
 * maps holds the instance monitor.
 */
package com.talverex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.talverex.app.core.ConfigStore;
import com.talverex.app.core.HarnessController;
import com.talverex.app.ui.AgentTasksActivity;
import com.talverex.app.ui.BrowserConversationRoute;
import com.talverex.app.util.AgentTaskRegistration;
import com.talverex.app.util.AgentTaskState;
import com.talverex.app.util.IslandText;
import com.talverex.app.util.PreviewPageSession;
import com.talverex.app.util.UiText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Process-wide singleton reached through get; the constructor is private.
 */
public final class AgentTaskNotifications {
    /**
     * Key under which the free-text reply is stored by the RemoteInput of the custom answer
     * action.
     */
    static final String REPLY_KEY="dsha_answer_text";
    private static final String CHANNEL="dsh_task_progress";
    /**
     * Every row shares this notification id, so the per-row tag ("dsha-task:" plus the row key) is
     * what tells the notifications apart.
     */
    private static final int ID=2010;
    private static AgentTaskNotifications instance;
    private final Context context;
    private final AgentTaskState state=new AgentTaskState();
    private final Handler main=new Handler(Looper.getMainLooper());
    /**
     * Tags this process has posted successfully; cancel only calls the manager for tags found
     * here.
     */
    private final Set<String> posted=new HashSet<>();
    /** Rows already dismissed or auto-hidden; render skips them until they become active again. */
    private final Set<String> finished=new HashSet<>();
    /** Tags of rows last seen active. */
    private final Set<String> activeTags=new HashSet<>();
    /**
     * Elapsed-realtime millis at which each terminal row's hide countdown started.
     */
    private final Map<String,Long> terminalAt=new HashMap<>();
    /**
     * Last posted signature per tag, used to skip reposting a row that has not changed.
     */
    private final Map<String,String> signatures=new HashMap<>();
    /** Multi-select draft per waiting question action. */
    private final Map<String,LinkedHashSet<String>> selections=new HashMap<>();
    /**
     * Renders, then reschedules itself one second later, so a render pass runs about once per
     * second for the life of the process.
     */
    private final Runnable tick=new Runnable(){@Override public void run(){render();main.postDelayed(this,1000);}};

    /** Validated quick-answer payload of a waiting question. */
    private static final class QuickAnswer{
        /**
         * labels holds up to three option labels, or none when the payload's option count is
         * outside 1 to 3.
         */
        final int port;final String path;final String token;final String callId;final String questionId;final String[]labels;final boolean multi;
        QuickAnswer(int port,String path,String token,String callId,String questionId,String[]labels,boolean multi){this.port=port;this.path=path;this.token=token;this.callId=callId;this.questionId=questionId;this.labels=labels;this.multi=multi;}
    }

    /**
     * Cancels any of this class's tagged notifications left from an earlier process, because
     * posted starts empty and could not clean them up later. It then re-renders whenever a web
     * page becomes ready and starts the tick loop.
     */
    private AgentTaskNotifications(Context context){this.context=context.getApplicationContext();NotificationManager manager=(NotificationManager)this.context.getSystemService(Context.NOTIFICATION_SERVICE);if(manager!=null)for(StatusBarNotification existing:manager.getActiveNotifications())if(existing.getId()==ID&&existing.getTag()!=null&&existing.getTag().startsWith("dsha-task:"))manager.cancel(existing.getTag(),ID);HarnessController.get(this.context).addReadyWebPageListener(()->main.post(this::render));main.post(tick);}
    /**
     * Lazily creates the singleton under the class lock, keeping only the application context.
     */
    public static synchronized AgentTaskNotifications get(Context context){if(instance==null)instance=new AgentTaskNotifications(context);return instance;}
    /**
     * Does nothing if no instance exists yet, so invalidating never creates the singleton.
     */
    public static synchronized void invalidateRuntime(long generation,String instance){
        AgentTaskNotifications current=AgentTaskNotifications.instance;
        if(current!=null)current.invalidate(generation,instance);
    }
    private synchronized void invalidate(long generation,String instance){
        state.invalidate(generation,instance);
        main.post(this::render);
    }
    /**
     * Copies the ready page identity into the state. If there is no ready page and the web runtime
     * is stopped, it sets (-1, ""). If there is no identity but the runtime is still running, the
     * state identity is left as it was.
     */
    private PreviewPageSession.Identity sync(){HarnessController controller=HarnessController.get(context);PreviewPageSession.Identity identity=controller.getReadyWebPageIdentity();if(identity!=null)state.identity(identity.generation(),identity.instanceId());else if(!controller.isWebRunning())state.identity(-1,"");return identity;}

    /** Bridge transport. Only an explicit context/event/claim/ack from a hook registered for the exact active identity changes state. */
    public synchronized String bridge(String op,String body)throws Exception{
        // Checks the length in UTF-16 chars before parsing, so oversized bodies are never parsed.
        if(body.length()>4096)return "[TASK_PAYLOAD_LIMIT]";
        JSONObject json=new JSONObject(body);
        // With no ready registration, no op can change state.
        AgentTaskRegistration.Snapshot registration=HarnessController.get(context).getReadyTaskRegistration();
        if(registration==null)return "[TASK_NOT_READY]";
        PreviewPageSession.Identity active=registration.identity();
        // Realigns the state with the registration's identity before any check, so the checks
        // below use the current generation.
        state.identity(active.generation(),active.instanceId());
        int activePort=registration.port();
        // The payload must carry the active port. A missing port reads as -1 and is rejected, as
        // is any inactive port below 1.
        if(activePort<1||json.optInt("port",-1)!=activePort)return "[TASK_STALE_PORT]";
        String client=json.optString("client");
        if(op.equals("context")){
            // A successful registration returns the active generation, instance and port for the
            // client to echo on later calls.
            return registration.register(state,client,json.optLong("generation",-1),json.optString("instance"),json.optString("nonce"),activePort,SystemClock.elapsedRealtime())
                ?new JSONObject().put("generation",active.generation()).put("instance",active.instanceId()).put("port",activePort).toString():"[TASK_REGISTRATION_REJECTED]";
        }
        // The whole state read/mutation runs while the registration is still active, so a stale
        // registration cannot mutate a newer generation.
        return registration.whileActive(()->applyBridge(op,json,client,active),"[TASK_NOT_READY]");
    }

    /**
     * Runs inside registration.whileActive and under the monitor taken by bridge.
     */
    private String applyBridge(String op,JSONObject json,String client,PreviewPageSession.Identity active){
        AgentTaskState.Key key=key(json);
        // Every non-context op must name the current generation, instance and registered client.
        if(!state.matches(key.generation(),key.instance(),client))return "[TASK_STALE]";
        // A claim needs no owner check. It returns "{}" when nothing is pending; otherwise it
        // returns the control's key fields plus its action.
        if(op.equals("claim")){
            AgentTaskState.Control control=state.claim(client,key.generation(),key.instance());
            if(control==null)return "{}";
            try{return json(control.key()).put("action",control.action()).toString();}catch(Exception e){return "[TASK_REJECTED]";}
        }
        // Event and ack keys need an owner of exactly 32 lowercase hex characters.
        if(!key.owner().matches("[a-f0-9]{32}"))return "[TASK_OWNER_REJECTED]";
        boolean accepted=false;
        if(op.equals("event"))accepted=state.event(client,key,json.optLong("sequence"),json.optString("phase"),json.optString("reason"),json.optString("detail"),json.optString("title"),json.optString("question"),SystemClock.elapsedRealtime());
        else if(op.equals("ack"))accepted=state.ack(client,key,json.optString("action"),json.optString("outcome"),SystemClock.elapsedRealtime());
        // Render is posted to the main looper instead of called here; it takes the same monitor
        // when it runs.
        if(accepted)main.post(this::render);return accepted?"OK":"[TASK_REJECTED]";
    }

    /** Snapshot of the current task rows at the current elapsed time. */
    public synchronized List<AgentTaskState.View> snapshot(){sync();return state.snapshot(SystemClock.elapsedRealtime());}
    /** Requests a stop for the row named by the intent extras. */
    public synchronized boolean stop(Intent intent){sync();AgentTaskState.Key key=new AgentTaskState.Key(intent.getLongExtra("generation",-1),intent.getStringExtra("instance"),intent.getStringExtra("session"),intent.getLongExtra("turn",-1),intent.getStringExtra("owner"));boolean accepted=state.requestStop(key,intent.getStringExtra("action"),SystemClock.elapsedRealtime());main.post(this::render);return accepted;}
    /** Manual dismissal of the exact row named by the intent extras. */
    public synchronized void dismiss(Intent intent){state.dismiss(new AgentTaskState.Key(intent.getLongExtra("generation",-1),intent.getStringExtra("instance"),intent.getStringExtra("session"),intent.getLongExtra("turn",-1),intent.getStringExtra("owner")),intent.getStringExtra("action"));}
    /**
     * Writes the same extra names that stop and dismiss read back, so a row key survives the round
     * trip through a notification PendingIntent.
     */
    public static Intent extras(Intent intent,AgentTaskState.View view){return intent.putExtra("generation",view.key().generation()).putExtra("instance",view.key().instance()).putExtra("session",view.key().session()).putExtra("turn",view.key().turn()).putExtra("owner",view.key().owner()).putExtra("action",view.action());}

    /**
     * Builds the same field names that key reads, so the two are inverses.
     */
    public static JSONObject json(AgentTaskState.Key key)throws Exception{return new JSONObject().put("generation",key.generation()).put("instance",key.instance()).put("session",key.session()).put("turn",key.turn()).put("owner",key.owner());}
    /**
     * Missing generation or turn read as -1, and missing strings read as "".
     */
    private static AgentTaskState.Key key(JSONObject json){return new AgentTaskState.Key(json.optLong("generation",-1),json.optString("instance"),json.optString("session"),json.optLong("turn",-1),json.optString("owner"));}
    /**
     * An ended row is labelled by its reason, and unknown reasons fall back to "needs attention".
     * An unlisted phase is shown as running.
     */
    public static String phase(AgentTaskState.View view){switch(view.phase()){case"waiting":return UiText.choose("等你确认","Waiting for you");case"stop-requested":return UiText.choose("已请求停止，等待结束","Stop requested; waiting for end");case"ended":switch(view.reason()){case"completed":return UiText.choose("任务完成","Task completed");case"aborted":case"interrupted":return UiText.choose("任务已停止","Task stopped");case"connection-lost":return UiText.choose("连接中断，任务已结束","Connection lost; task ended");case"reporter-changed":return UiText.choose("任务上报已切换","Task reporter changed");case"new-turn-observed":return UiText.choose("已被新任务接管","Superseded by a new task");case"max-tokens":return UiText.choose("已达到输出上限","Output limit reached");default:return UiText.choose("任务需要处理","Task needs attention");}case"reply":return UiText.choose("正在生成回复","Generating reply");case"tool":return UiText.choose("正在执行工具","Running tool");case"unknown":return UiText.choose("状态暂不可确认","Status cannot be confirmed");default:return UiText.choose("任务运行中","Task running");}}
    /** Short Island text for a row, delegating to IslandText. */
    public static String islandShortText(AgentTaskState.View view){return IslandText.shortText(view,UiText.language().startsWith("zh"));}

    /** Decode, fully validate, and bound a pending-question payload. */
    private static QuickAnswer quickAnswer(AgentTaskState.View view){
        // Only a waiting row with a non-empty question payload can offer quick answers.
        if(!"waiting".equals(view.phase())||view.question().isEmpty())return null;
        try{
            JSONObject input=new JSONObject(view.question());
            int port=input.optInt("port",-1);String path=input.optString("path"),token=input.optString("token"),callId=input.optString("callId");
            JSONArray questions=input.optJSONArray("questions");
            // Rejects the whole payload unless all of these hold: the port is in 1 to 65535, the
            // path starts with "/" and is at most 64 chars, the token is 64 lowercase hex, the
            // callId is 1 to 128 chars, and there is exactly one question.
            if(port<1||port>65535||!path.startsWith("/")||path.length()>64||!token.matches("[a-f0-9]{64}")||callId.isEmpty()||callId.length()>128||questions==null||questions.length()!=1)return null;
            JSONObject first=questions.getJSONObject(0);String questionId=first.optString("id");if(questionId.isEmpty())return null;
            boolean multi=first.optBoolean("multiSelect");JSONArray options=first.optJSONArray("options");String[] labels;
            // An option count outside 1 to 3 does not reject the payload; it only leaves no
            // labels. A present label that is empty or over 24 code points rejects everything.
            if(options==null||options.length()<1||options.length()>3)labels=new String[0];
            else{labels=new String[options.length()];for(int i=0;i<options.length();i++){String label=options.getJSONObject(i).optString("label");if(label.isEmpty()||label.codePointCount(0,label.length())>24)return null;labels[i]=label;}}
            return new QuickAnswer(port,path,token,callId,questionId,labels,multi);
        }catch(Exception e){return null;}
    }

    /**
     * Each pass takes the monitor for the whole loop and reconciles every posted notification with
     * a fresh snapshot.
     */
    private void render(){
        synchronized(this){
        // Without a notification manager nothing is posted and no bookkeeping changes.
        sync();NotificationManager manager=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);if(manager==null)return;
        // Called on every pass so the channel exists before any notify, with its name in the
        // current language.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL,UiText.choose("任务进度","Task progress"),NotificationManager.IMPORTANCE_DEFAULT));
        // When any activity of the app is in the foreground, app is true and every row's
        // notification is cancelled.
        boolean zh=UiText.language().startsWith("zh"),app=ForegroundActivity.current()!=null;long elapsed=SystemClock.elapsedRealtime();List<AgentTaskState.View> rows=state.snapshot(elapsed);
        /* Only the row picked by IslandText is shown in the Island; every other row keeps its plain notification. */
        String islandRowTag=IslandText.tagOf(IslandText.pickForDisplay(rows,elapsed,IslandText.TERMINAL_GRACE_MS));
        /* The chronometer setting only applies with the Island enabled; it is part of each row's signature so toggling it rebuilds the notification. */
        ConfigStore config=HarnessController.get(context).config();boolean islandOn=config.isTaskIslandEnabled();boolean islandChronometer=islandOn&&config.isTaskIslandChronometer();
        // Tags of all rows in this snapshot. Tags missing from it are cancelled or pruned after
        // the loop.
        Set<String> live=new HashSet<>();
        // Example of the hide countdown: a row seen active turns terminal at elapsed 50000, so
        // terminalAt becomes 50000 and the row is cancelled once elapsed minus 50000 exceeds
        // TERMINAL_GRACE_MS. A terminal row never seen active in this process counts from
        // row.seen() instead. A hidden or dismissed row is then skipped via finished until it
        // turns active again.
        for(AgentTaskState.View row:rows){String tag="dsha-task:"+row.key();live.add(tag);/* A row seen active in this process starts its hide countdown once, as it turns terminal. */boolean wasActive=activeTags.contains(tag);if(row.active()){activeTags.add(tag);terminalAt.remove(tag);finished.remove(tag);}else{if(row.dismissed()){/* Dismissed rows were cleared by the user; they skip the auto-hide countdown. */activeTags.remove(tag);cancel(manager,tag);finished.add(tag);continue;}if(finished.contains(tag))continue;/* Terminal rows stay visible for a short while, then are hidden. */if(wasActive){activeTags.remove(tag);terminalAt.put(tag,elapsed);finished.remove(tag);}Long end=terminalAt.get(tag);if(end==null){end=row.seen();terminalAt.put(tag,end);}if(elapsed-end>IslandText.TERMINAL_GRACE_MS){cancel(manager,tag);terminalAt.remove(tag);finished.add(tag);continue;}}if(app){cancel(manager,tag);continue;}
            /* Multi-select drafts exist only while waiting and are trimmed to the current option labels. */
            boolean waiting="waiting".equals(row.phase());QuickAnswer quick=quickAnswer(row);LinkedHashSet<String> draft=null;
            // Leaving the waiting phase drops the draft, so a later question starts empty.
            if(!waiting)selections.remove(row.action());
            else if(quick!=null&&quick.multi){draft=selections.computeIfAbsent(row.action(),k->new LinkedHashSet<>());draft.retainAll(Arrays.asList(quick.labels));}
            // Joined with the CJK enumeration comma "、".
            String selectionText=draft!=null&&!draft.isEmpty()?String.join("、",draft):"";
            // The data URI carries the row action, so detail intents of different rows stay
            // distinct even though all use request code 1.
            Intent details=extras(new Intent(context,AgentTasksActivity.class).setData(Uri.parse("dsha-task://details/"+row.action())),row);
            PendingIntent detailsPi=PendingIntent.getActivity(context,1,details,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            /* A waiting row opens the session's question; any other row opens the session's conversation. */
            Intent openTask=(waiting?BrowserConversationRoute.question(context,row.key().generation(),row.key().instance(),row.key().session()):BrowserConversationRoute.conversation(context,row.key().generation(),row.key().instance(),row.key().session())).setData(Uri.parse("dsha-task://conversation/"+row.action()));
            // Request code 2 is shared by every row; the conversation data URI keeps them apart.
            PendingIntent openTaskPi=PendingIntent.getActivity(context,2,openTask,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            /* Elapsed time while active, total duration once ended. */
            long duration=Math.max(0,(row.active()?elapsed:row.seen())-row.started());
            String phase=phase(row),reason=row.detail(),title=row.title(),secondary=IslandText.duration(duration,zh);
            if(title.isEmpty())title=UiText.choose("DSHA 任务","DSHA task");
            // The duration is shown only for ended rows. Active text stays constant and the
            // chronometer shows the time, so the per-second tick does not change the signature.
            String content=reason.isEmpty()?phase:phase+" · "+reason;String contentText=row.active()?content:content+" · "+secondary;String subText=UiText.format(UiText.choose("第 %d 轮","Turn %d"),row.key().turn());
            String replyNote=UiText.choose("可直接点通知按钮回答，或点按进入对话","Answer from the notification buttons, or tap to open the chat"),answerNote=waiting&&quick!=null&&quick.labels.length>2?UiText.choose("更多选项请点按通知进入对话回答","More options: tap to answer in the chat"):"";String bigContent=phase+(reason.isEmpty()?"":"\n"+reason)+(waiting?"\n"+replyNote:"")+(answerNote.isEmpty()?"":"\n"+answerNote)+(selectionText.isEmpty()?"":"\n"+UiText.format(UiText.choose("已选 %d 项：%s","Selected %d: %s"),draft.size(),selectionText))+(row.active()?"":"\n"+UiText.format(UiText.choose("总耗时 %s","Total %s"),secondary));
            /* Only the row picked for the Island gets the short Island text; the signature skips reposting unchanged rows. */
            boolean inIsland=islandOn&&tag.equals(islandRowTag);String islandText=inIsland?islandShortText(row):"";String signature=title+'\0'+content+'\0'+contentText+'\0'+subText+'\0'+bigContent+'\0'+inIsland+'\0'+islandText+'\0'+row.active()+'\0'+row.dismissed()+'\0'+row.question()+'\0'+selectionText+'\0'+islandChronometer;if(posted.contains(tag)&&signature.equals(signatures.get(tag)))continue;
            // Version shown on a secure lock screen, with only the generic title and the phase,
            // because the main notification is private.
            Notification publicVersion=new NotificationCompat.Builder(context,CHANNEL).setSmallIcon(R.mipmap.ic_launcher_v137).setContentTitle(UiText.choose("DSHA 任务","DSHA task")).setContentText(phase).build();
            // Active rows and the Island row cannot be swiped away; ended rows auto-cancel when
            // tapped.
            NotificationCompat.Builder builder=new NotificationCompat.Builder(context,CHANNEL).setSmallIcon(R.mipmap.ic_launcher_v137).setContentTitle(title).setContentText(contentText).setSubText(subText).setStyle(new NotificationCompat.BigTextStyle().bigText(bigContent)).setContentIntent(openTaskPi).setOnlyAlertOnce(true).setOngoing(row.active()||inIsland).setAutoCancel(!row.active()).setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setPublicVersion(publicVersion).setShowWhen(row.active());
            // setWhen takes wall-clock millis, so the start is derived as now minus duration,
            // which was measured on the elapsed-realtime clock.
            if(row.active())builder.setUsesChronometer(islandChronometer).setWhen(System.currentTimeMillis()-duration);
            // Indeterminate progress is shown only for active rows whose phase is known.
            if(row.active()&&!"unknown".equals(row.phase()))builder.setProgress(0,0,true);
            /* Clearing the notification dismisses only this row. */
            Intent dismiss=extras(new Intent(context,AgentTaskStopReceiver.class).setAction("dsha-task-dismiss").setData(Uri.parse("dsha-task://dismiss/"+row.action())),row);
            // Clearing the notification sends the dismiss action to the stop receiver with this
            // row's key extras.
            builder.setDeleteIntent(PendingIntent.getBroadcast(context,0,dismiss,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));
            if(waiting&&quick!=null){
                // quickSlots decides how many option buttons to show and whether submit, free-text
                // and open-app buttons appear, given the option count, the multi-select flag and a
                // non-empty draft.
                IslandText.QuickSlots slots=IslandText.quickSlots(quick.labels.length,quick.multi,draft!=null&&!draft.isEmpty());
                int options=slots.options();
                for(int i=0;i<options;i++){
                    /* Multi-select toggles show a check mark while selected. */
                    String label=actionLabel(quick.labels[i]);
                    // For multi-select, draft is never null here, because it was created above for
                    // every waiting multi row.
                    if(quick.multi&&draft.contains(quick.labels[i]))label="\u2713 "+label;
                    // Multi-select buttons only toggle the draft; single-select buttons send their
                    // answer directly.
                    builder.addAction(0,label,quick.multi?togglePendingIntent(row,quick.labels[i],i):answerPendingIntent(row,quick,i));
                }
                if(slots.submit())builder.addAction(0,UiText.choose("提交","Submit"),submitPendingIntent(row,quick));
                if(slots.custom())builder.addAction(customAnswerAction(row,quick));
                if(slots.openApp())builder.addAction(0,UiText.choose("打开回答","Answer in app"),openTaskPi);
            }else{
                // The stop button appears only for active rows that are not already stopping and
                // whose phase is known.
                if(row.active()&&!row.stopping()&&!"unknown".equals(row.phase())){Intent stop=extras(new Intent(context,AgentTaskStopReceiver.class).setData(Uri.parse("dsha-task://stop/"+row.action())),row);builder.addAction(0,UiText.choose("停止","Stop"),PendingIntent.getBroadcast(context,0,stop,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));}
                builder.addAction(0,waiting?UiText.choose("打开回答","Answer in app"):UiText.choose("任务详情","Task details"),waiting?openTaskPi:detailsPi);
            }
            Notification notification=builder.build();
            // Only the row picked for the Island gets the Island text added.
            if(inIsland)notification=IslandSupport.enhance(context,notification,islandText,true);
            // If posting throws, the tag and signature are not recorded, so the next pass retries.
            try{manager.notify(tag,ID,notification);posted.add(tag);signatures.put(tag,signature);}catch(SecurityException ignored){}
        }
        // Cancels notifications for rows that dropped out of the snapshot.
        for(String tag:new HashSet<>(posted))if(!live.contains(tag))cancel(manager,tag);
        // Pruning keeps these sets from growing with tags of rows that no longer exist.
        for(String tag:new HashSet<>(finished))if(!live.contains(tag))finished.remove(tag);
        for(String tag:new HashSet<>(activeTags))if(!live.contains(tag))activeTags.remove(tag);
        /* Drafts are dropped once their action is no longer waiting. */
        Set<String> waitingActions=new HashSet<>();for(AgentTaskState.View row:rows)if("waiting".equals(row.phase()))waitingActions.add(row.action());selections.keySet().retainAll(waitingActions);
        }/* synchronized */
    }

    /** Toggles a label in the multi-select draft of an action. */
    public static void toggleSelection(Context context,String action,String label){get(context).toggle(action,label);}
    /** Current multi-select draft of an action, in tap order. */
    public static List<String> selection(Context context,String action){return get(context).selectedFor(action);}

    /**
     * A label already present is removed; otherwise it is appended. Re-selecting therefore moves
     * it to the end of the tap order.
     */
    private synchronized void toggle(String action,String label){
        LinkedHashSet<String> draft=selections.computeIfAbsent(action,k->new LinkedHashSet<>());
        if(!draft.remove(label))draft.add(label);
        // Re-renders so the check marks and submit state follow the tap.
        main.post(this::render);
    }

    private synchronized List<String> selectedFor(String action){
        LinkedHashSet<String> draft=selections.get(action);
        // Returns a copy, so callers cannot change the draft.
        return draft==null?Collections.<String>emptyList():new ArrayList<>(draft);
    }

    /**
     * Example: a 15 code-point label keeps its first 12. offsetByCodePoints avoids splitting a
     * surrogate pair.
     */
    private static String actionLabel(String label){return label.codePointCount(0,label.length())<=12?label:label.substring(0,label.offsetByCodePoints(0,12));}
    /**
     * From API 31 on, a PendingIntent must state its mutability. RemoteInput needs FLAG_MUTABLE so
     * the system can add the reply.
     */
    private static int mutableFlags(){return Build.VERSION.SDK_INT>=31?PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_MUTABLE:PendingIntent.FLAG_UPDATE_CURRENT;}

    /**
     * Shared extras for the submit and custom answer intents.
     */
    private Intent answerBase(AgentTaskState.View view,QuickAnswer quick){
        return new Intent(context,AgentTaskAnswerReceiver.class).setAction("dsha-task-answer")
            .putExtra("rowAction",view.action())
            .putExtra("port",quick.port).putExtra("path",quick.path).putExtra("token",quick.token)
            .putExtra("callId",quick.callId).putExtra("questionId",quick.questionId);
    }

    private PendingIntent togglePendingIntent(AgentTaskState.View view,String label,int index){
        Intent toggle=new Intent(context,AgentTaskAnswerReceiver.class).setAction("dsha-task-toggle")
            .setData(Uri.parse("dsha-task://toggle/"+view.action()+"/"+index))
            .putExtra("rowAction",view.action()).putExtra("label",label);
        // Request code is the action hash masked to 28 bits, times 8, plus a slot. The largest is
        // 268435455 × 8 + 7 = 2147483647, which still fits in an int. Every toggle button uses
        // slot 5, and the index in its data URI keeps them apart.
        return PendingIntent.getBroadcast(context,(view.action().hashCode()&0x0fffffff)*8+5,toggle,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent submitPendingIntent(AgentTaskState.View view,QuickAnswer quick){
        // multi is set to true here, since submit is built only for multi-select questions.
        Intent submit=answerBase(view,quick).setData(Uri.parse("dsha-task://submit/"+view.action())).putExtra("multi",true);
        return PendingIntent.getBroadcast(context,(view.action().hashCode()&0x0fffffff)*8+6,submit,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
    }

    /** Free-text reply action via RemoteInput; its PendingIntent is mutable so the system can fill in the reply. */
    private NotificationCompat.Action customAnswerAction(AgentTaskState.View view,QuickAnswer quick){
        RemoteInput input=new RemoteInput.Builder(REPLY_KEY).setLabel(UiText.choose("输入答案","Type an answer")).setAllowFreeFormInput(true).build();
        // Also carries the question's multi flag, alongside the base answer extras.
        Intent custom=answerBase(view,quick).setData(Uri.parse("dsha-task://custom/"+view.action())).putExtra("custom",true).putExtra("multi",quick.multi).putExtra("rowAction",view.action());
        // Slot 7 of this row's request-code block.
        PendingIntent pending=PendingIntent.getBroadcast(context,(view.action().hashCode()&0x0fffffff)*8+7,custom,mutableFlags());
        return new NotificationCompat.Action.Builder(R.mipmap.ic_launcher_v137,UiText.choose("自己写","Write"),pending).addRemoteInput(input).build();
    }

    /** Each answer button gets its own data URI and request code so the PendingIntents never alias. */
    private PendingIntent answerPendingIntent(AgentTaskState.View view,QuickAnswer quick,int index){
        // The data URI holds the option index, so each button resolves to its own PendingIntent.
        Intent answer=new Intent(context,AgentTaskAnswerReceiver.class).setAction("dsha-task-answer")
            .setData(Uri.parse("dsha-task://answer/"+view.action()+"/"+index))
            .putExtra("port",quick.port).putExtra("path",quick.path).putExtra("token",quick.token)
            .putExtra("callId",quick.callId).putExtra("questionId",quick.questionId)
            .putExtra("label",quick.labels[index]);
        // Slots 0 to 2, since at most three labels exist.
        return PendingIntent.getBroadcast(context,(view.action().hashCode()&0x0fffffff)*8+index,answer,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Always forgets the signature, so a later post of the same tag is never skipped.
     */
    private void cancel(NotificationManager manager,String tag){if(posted.remove(tag))manager.cancel(tag,ID);signatures.remove(tag);}
}
