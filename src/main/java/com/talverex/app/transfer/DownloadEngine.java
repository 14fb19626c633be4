/*
 * Keeps a persistent queue of file transfer tasks and runs them one at a time on a single worker
 * thread. Each task has its own directory under the app's private "transfers" folder, holding a
 * JSON journal. A task's bytes come either from a local runtime server, fetched over loopback HTTP
 * with a session cookie, or from a file already copied out of the web-downloads cache. A task
 * moves from queued through downloading, verifying and publishing to complete, and can instead be
 * paused, cancelled, failed or left waiting for a save-as target; each change is saved and posted
 * as an immutable State through LiveData. Finished or cancelled remote artifacts are queued for a
 * release request, kept in releases.json, and retried on a second thread whenever the runtime page
 * becomes ready.
 */
package com.talverex.app.transfer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.OsConstants;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.talverex.app.backup.BackupControl;
import com.talverex.app.backup.DocumentStreams;
import com.talverex.app.core.HarnessController;
import com.talverex.app.util.FileIntegrity;
import com.talverex.app.util.PreviewPageSession;
import com.talverex.app.util.WebPreviewPolicy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DownloadEngine {
    /**
     * Process-wide singleton. It is rebuilt only when get receives a different application
     * context.
     */
    private static DownloadEngine instance;
    private final Context context; private final File privateFiles; private final File root;
    /**
     * gate guards records, pendingReleases, draining, releasing, activeId, active and
     * admissionGeneration. records keeps insertion order, which drain uses to pick the oldest
     * queued task.
     */
    private final Object gate = new Object(); private final LinkedHashMap<String,Record> records = new LinkedHashMap<>();
    /**
     * Artifact ids still owed a release request, ordered and free of duplicates, and mirrored to
     * releases.json.
     */
    private final LinkedHashSet<String> pendingReleases = new LinkedHashSet<>();
    /**
     * Runs drain. Because it has a single thread, at most one task executes at a time.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Release requests run on their own thread, so a slow release never holds up the download
     * worker.
     */
    private final ExecutorService releaseWorker = Executors.newSingleThreadExecutor();
    /**
     * admissionGeneration grows by one each time a task is admitted or requeued. serviceGone
     * compares its argument with this counter so that a service stop predating a newer admission
     * is ignored.
     */
    private final MutableLiveData<State> state = new MutableLiveData<>(); private long admissionGeneration;
    /**
     * draining is true from the moment runQueued schedules a drain until the loop finds no queued
     * task; releasing plays the same role for the release worker. activeId and active name the
     * running task and its cancellation control, and are empty and null when idle.
     */
    private boolean draining; private boolean releasing; private String activeId = ""; private BackupControl active;
    /**
     * Set by connect to the open request and cleared to null when that request ends.
     */
    private volatile HttpURLConnection activeConnection;
    /**
     * Keeping only the application context stops the engine from holding an activity.
     */
    public static synchronized DownloadEngine get(Context context){Context app=context.getApplicationContext();if(instance==null||instance.context!=app)instance=new DownloadEngine(app);return instance;}
    private DownloadEngine(Context value){
        context=value;
        File filesRoot;
        // The canonical path is preferred so that later path comparisons line up. The absolute
        // path is the fallback if canonicalization throws.
        try{filesRoot=value.getFilesDir().getCanonicalFile();}catch(IOException error){filesRoot=value.getFilesDir().getAbsoluteFile();}
        privateFiles=filesRoot; root=new File(privateFiles,"transfers");
        // A failure here is ignored, because ensureTaskDir creates the folder again before any
        // task writes into it.
        try{TransferFiles.directory(privateFiles,"transfers");}catch(IOException ignored){}
        // Order matters: restore loads task records first, so restoreReleases can add completed or
        // cancelled remote artifacts to the release queue. The listener then retries releases
        // whenever a web page becomes ready.
        restore(); restoreReleases(); HarnessController.get(value).addReadyWebPageListener(this::flushReleases); emit();
    }
    public LiveData<State> state(){return state;}
    public boolean isBusy(){synchronized(gate){return busy();}}
    public void onRuntimeAvailable(){flushReleases();}

    /**
     * Admits a remote artifact. It rejects the request when 200 tasks already exist, or when any
     * task in any status holds the same artifact id. It returns the new task's random UUID.
     */
    public String enqueue(TransferArtifact artifact, String destination)throws Exception{
        Objects.requireNonNull(artifact);
        Record record=create(artifact,destination,false); long generation;
        synchronized(gate){if(records.size()>=200)throw new IOException("FILE_TASK_LIMIT");
            for(Record old:records.values())if(old.artifact.id.equals(artifact.id))throw new IOException("FILE_DUPLICATE_ARTIFACT");
            // The journal is written before the record enters the map, so a failed save leaves no
            // task in memory. The generation is taken inside the lock and passed to startService
            // after the lock is released.
            save(record); records.put(record.id,record); generation=++admissionGeneration; emit();}
        startService(generation); return record.id;
    }
    /** Imports a file from the app's web-downloads cache directory. The file is copied once into the task's
      * private directory, size/hash-verified, and queued for the chosen destination. */
    public String enqueueLocal(File source,String displayName,String mime,String destination)throws Exception{
        File webDownloads=TransferFiles.FS.child(context.getCacheDir().getCanonicalFile(),"web-downloads");
        File file=source.getCanonicalFile();
        // The canonical file must be exactly the cache folder plus the source's own name. A
        // symlink, or a name that resolves anywhere else, is therefore rejected.
        if(!new File(webDownloads,source.getName()).equals(file)||!webDownloads.equals(file.getParentFile())||
                !TransferFiles.FS.stat(webDownloads).type.equals("DIRECTORY")||!TransferFiles.FS.stat(file).type.equals("FILE"))
            throw new IOException("FILE_LOCAL_SOURCE_REJECTED");
        long length=file.length();
        // A size above 5,000,000,000 bytes and an unsafe display name both fail with the same
        // code.
        if(length<0||length>5000000000L||!TransferArtifact.safeName(displayName))throw new IOException("FILE_LIMIT_5GB");
        String taskId=UUID.randomUUID().toString();
        // The task directory is created before the space check, so the catch below has to remove
        // it on any failure.
        File dir=ensureTaskDir(taskId);
        long generation;
        try{
        if(root.getUsableSpace()<TransferProtocol.requiredSpace(length,0,true))throw new IOException("FILE_SPACE_INSUFFICIENT");
        FileIntegrity.Result copy;
        File partial=new File(dir,"partial");
        try(InputStream input=TransferFiles.read(file);OutputStream output=TransferFiles.write(partial,0)){
            // The copy hashes as it writes, so copy.size and copy.sha256 describe the bytes that
            // actually landed in partial.
            copy=FileIntegrity.copy(input,output,length);
        }
        // Checking file.length again after the copy catches a source that grew or shrank during
        // copying.
        if(copy.size!=length||file.length()!=length)throw new IOException("FILE_LOCAL_SOURCE_CHANGED");
        // The "local-" prefix on the id makes releaseWhenUnreferenced skip release calls for this
        // task. A null or blank mime becomes application/octet-stream.
        TransferArtifact artifact=new TransferArtifact("local-"+taskId,displayName,mime==null||mime.isBlank()?
                "application/octet-stream":mime,length,copy.sha256,"local-"+copy.sha256);
        // The UUID from create is replaced with taskId so the record matches the directory already
        // made. downloaded is the full length, so execute skips downloading and goes straight to
        // verification.
        Record record=create(artifact,destination,true); record.id=taskId; record.downloaded=length;
        // Only the 200-task limit is checked here. Each local artifact id embeds the new task id,
        // so duplicates cannot arise.
        synchronized(gate){if(records.size()>=200)throw new IOException("FILE_TASK_LIMIT");save(record);records.put(taskId,record);generation=++admissionGeneration;emit();}
        }catch(Exception error){
            // The partial copy is deleted first, because dir.delete only removes an empty
            // directory. The original exception is then rethrown.
            try{File partial=new File(dir,"partial");if(!TransferFiles.FS.stat(partial).type.equals("MISSING"))TransferFiles.FS.delete(partial);}catch(Exception ignored){}
            dir.delete();throw error;
        }
        startService(generation); return taskId;
    }
    /**
     * Destination must be downloads, gallery, saveas or share. The record starts QUEUED, with the
     * current wall-clock time as createdAt.
     */
    private Record create(TransferArtifact artifact,String destination,boolean local)throws IOException{
        if(!Set.of("downloads","gallery","saveas","share").contains(destination))throw new IOException("FILE_DESTINATION_INVALID");
        Record r=new Record(); r.id=UUID.randomUUID().toString(); r.artifact=artifact; r.displayName=artifact.name;
        r.mime=artifact.mime; r.destination=destination; r.message="等待下载"; r.local=local; return r;
    }
    /**
     * Does nothing for a complete, queued, running or active task, or for a save-as task that
     * still has no target URI. A cancelled task throws, since cancel has already queued its
     * artifact for release. Any other task returns to QUEUED under a new generation.
     */
    public void resume(String id)throws Exception{
        long generation;
        synchronized(gate){Record r=require(id);if(r.status==DownloadTask.Status.CANCELLED)throw new IOException("FILE_TASK_CANCELLED");
            if(r.status==DownloadTask.Status.COMPLETE||running(r.status)||r.id.equals(activeId))return;
            if(r.status==DownloadTask.Status.WAITING_DESTINATION&&r.targetUri.isEmpty())return;
            r.status=DownloadTask.Status.QUEUED;r.message="等待继续";save(r);generation=++admissionGeneration;emit();}
        startService(generation);
    }
    /**
     * Accepts only a content URI, and only for a save-as task in WAITING_DESTINATION. The requeued
     * task re-verifies its partial file before publishing to this target.
     */
    public void provideSaveTarget(String id,Uri target)throws Exception{
        if(target==null||!"content".equals(target.getScheme()))throw new IOException("FILE_SAVE_TARGET_INVALID");
        long generation;
        synchronized(gate){Record r=require(id);
            if(!r.destination.equals("saveas")||r.status!=DownloadTask.Status.WAITING_DESTINATION)throw new IOException("FILE_SAVE_TARGET_STATE");
            r.targetUri=target.toString();r.status=DownloadTask.Status.QUEUED;r.message="等待另存为";save(r);generation=++admissionGeneration;emit();}
        startService(generation);
    }
    public void pause(String id){stop(id,false,"已暂停，下载进度已保留");}
    public void cancel(String id){stop(id,true,"已取消。需要再次下载请从网页重新发起");}
    /**
     * Complete and cancelled tasks are left alone. The status is set before the active control is
     * cancelled, so drain's catch sees PAUSED or CANCELLED and does not overwrite it with FAILED.
     */
    private void stop(String id,boolean terminal,String message){
        synchronized(gate){Record r=records.get(id);if(r==null||r.status==DownloadTask.Status.COMPLETE||r.status==DownloadTask.Status.CANCELLED)return;
        r.status=terminal?DownloadTask.Status.CANCELLED:DownloadTask.Status.PAUSED;r.message=message;r.speed=0;
        if(id.equals(activeId)&&active!=null)active.cancel();saveQuietly(r);emit();
        // releasePending skips this id while another task that is neither complete nor cancelled
        // still uses the same artifact.
        if(terminal)releaseWhenUnreferenced(r.artifact);
        }
    }
    /**
     * Pauses every queued or running task, not only the active one. Tasks that are waiting for a
     * destination, failed or already paused keep their status.
     */
    public void pauseAll(String message){
        synchronized(gate){for(Record r:records.values())if(running(r.status)){r.status=DownloadTask.Status.PAUSED;r.speed=0;
        r.message=message;saveQuietly(r);}if(active!=null)active.cancel();emit();}
    }
    /** Removes a task that is not running, together with its private working files. Files already exported to
      * their destination are left in place. Running tasks must be paused or cancelled first. */
    public void remove(String id)throws Exception{
        synchronized(gate){Record r=require(id);
            // The checks run under gate, so the worker cannot pick up this task between the check
            // and the deletions.
            if(id.equals(activeId)||running(r.status))throw new IOException("FILE_TASK_BUSY");
            // The release list is saved with the throwing variant, so a failed write aborts the
            // removal before any file is deleted. The release worker needs gate, so it only sees
            // records after this removal finishes.
            if(!r.local){pendingReleases.add(r.artifact.id);saveReleasesRequired();flushReleases();}
            // Discards a MediaStore entry that is still pending from an interrupted publish.
            cleanupPending(r);
            File partial=partial(r);if(!TransferFiles.FS.stat(partial).type.equals("MISSING"))TransferFiles.FS.delete(partial);
            File share=new File(taskDir(id),"share-pending");if(!TransferFiles.FS.stat(share).type.equals("MISSING"))TransferFiles.FS.delete(share);
            // Both the journal and its .previous copy are deleted, because the directory delete
            // after this needs an empty directory.
            for(String suffix:java.util.List.of("","."+"previous")){File json=new File(taskDir(id),"task.json"+suffix);if(!TransferFiles.FS.stat(json).type.equals("MISSING"))TransferFiles.FS.delete(json);}
            records.remove(id);taskDir(id).delete();emit();}
    }
    /**
     * With an id, returns that task's JSON and throws if the id is unknown. With null or empty,
     * returns every task in insertion order plus the busy flag.
     */
    public JSONObject snapshot(String id)throws Exception{synchronized(gate){
        if(id!=null&&!id.isEmpty())return json(require(id));JSONArray out=new JSONArray();for(Record r:records.values())out.put(json(r));return new JSONObject().put("tasks",out).put("busy",busy());}}
    /**
     * Public view of a record, with total taken from artifact.bytes. save adds local, pendingUri,
     * pendingKind and targetUri on top of these fields for the journal.
     */
    private JSONObject json(Record r)throws Exception{return new JSONObject().put("id",r.id).put("artifact",r.artifact.toJson()).put("destination",r.destination)
        .put("status",r.status.name()).put("downloaded",r.downloaded).put("total",r.artifact.bytes).put("speedBytesPerSecond",r.speed)
        .put("message",r.message).put("uri",r.uri).put("displayName",r.displayName).put("location",r.location).put("mime",r.mime).put("createdAt",r.createdAt);}
    /**
     * Flushes releases first, then starts the foreground service. If starting throws, serviceGone
     * with this generation pauses the running tasks, unless a newer admission has already
     * happened.
     */
    private void startService(long generation){
        flushReleases();
        try{ContextCompat.startForegroundService(context,new Intent(context,DownloadService.class));}
        catch(RuntimeException e){serviceGone(generation,"下载服务未能启动，请返回文件页继续");}
    }
    /**
     * Returns the current generation for a later serviceGone call. If a drain is already scheduled
     * or running, none is added, because the running loop picks up new queued tasks on its next
     * pass.
     */
    public long runQueued(){
        long generation;
        synchronized(gate){generation=admissionGeneration;if(draining)return generation;draining=true;}
        worker.execute(this::drain);return generation;
    }
    /**
     * Example: runQueued returned 3, then an enqueue raised the counter to 4. serviceGone(3) then
     * does nothing, and the new task stays queued. A generation of zero or less is always ignored.
     */
    public void serviceGone(long generation,String message){
        synchronized(gate){
            if(generation<=0||generation!=admissionGeneration)return;
            // pauseAll synchronizes on gate again, which is allowed because Java monitors are
            // reentrant.
            pauseAll(message);
        }
    }

    /**
     * Loops until no QUEUED task remains, taking the earliest inserted one each time. Marking it
     * DOWNLOADING and publishing its control inside gate lets pause and cancel reach the task
     * before execute starts.
     */
    private void drain(){while(true){Record r;BackupControl control;synchronized(gate){
        r=records.values().stream().filter(x->x.status==DownloadTask.Status.QUEUED).findFirst().orElse(null);
        if(r==null){draining=false;activeId="";active=null;emit();return;}
        activeId=r.id;active=control=new BackupControl(null);r.status=DownloadTask.Status.DOWNLOADING;r.message="正在准备下载";saveQuietly(r);emit();}
        // An error becomes FAILED with a safe code only when pause, cancel or completion has not
        // already set the status. Discarding the pending entry makes a retry start the publish
        // afresh.
        try{execute(r,control);}catch(Exception error){synchronized(gate){if(r.status!=DownloadTask.Status.COMPLETE&&r.status!=DownloadTask.Status.CANCELLED&&r.status!=DownloadTask.Status.PAUSED){r.status=DownloadTask.Status.FAILED;r.message=safeError(error);} 
            // The finally clears the connection and active fields after every task, whether it
            // succeeded or not.
            r.speed=0;try{cleanupPending(r);}catch(Exception ignored){}saveQuietly(r);}}finally{synchronized(gate){activeConnection=null;activeId="";active=null;emit();}}}}

    /**
     * Runs in order: finish a publish the provider already committed, discard any half-made
     * pending entry, resume the download from the partial file's size, verify the full hash, then
     * either wait for a save-as target or publish. control.check at each stage and on each read
     * stops a paused or cancelled task.
     */
    private void execute(Record r,BackupControl control)throws Exception{ensureTaskDir(r.id);File partial=partial(r);
        if(recoverPublication(r,control))return;cleanupPending(r);
        // Example: for a 1000-byte artifact, a 400-byte partial resumes from offset 400, a
        // 1000-byte partial skips downloading, and a 1200-byte partial fails here.
        long have=TransferFiles.size(partial);if(have>r.artifact.bytes)throw new IOException("FILE_PARTIAL_INVALID");
        if(root.getUsableSpace()<TransferProtocol.requiredSpace(r.artifact.bytes,have,true))throw new IOException("FILE_SPACE_INSUFFICIENT");
        if(have<r.artifact.bytes){
            // A local task never downloads, so a short partial means its copied file was lost.
            if(r.local)throw new IOException("FILE_LOCAL_COPY_MISSING");
            RuntimeSource source=currentSource(control);
            stage(r,DownloadTask.Status.DOWNLOADING,"正在核验源文件，较大文件可能需要数分钟",control);
            // requireSame must accept the server's current manifest against the stored artifact
            // before any byte is fetched. This stops a resume from appending bytes of a different
            // file.
            TransferArtifact current=resolve(source,r.artifact,control); r.artifact.requireSame(current);
            stage(r,DownloadTask.Status.DOWNLOADING,"源文件已核验，正在连接下载",control);
            download(source,r,partial,have,control);
        }
        // A zero-byte artifact gets an empty partial file, so verification and publishing have a
        // file to read.
        if(r.artifact.bytes==0&&TransferFiles.FS.stat(partial).type.equals("MISSING"))try(OutputStream ignored=TransferFiles.write(partial,0)){ignored.flush();}
        stage(r,DownloadTask.Status.VERIFYING,"正在校验完整文件",control);
        // Rehashes the whole partial file, checking for cancellation as it goes.
        // TransferPublisher.require compares the result with the stored size and SHA-256.
        try(InputStream in=TransferFiles.read(partial)){FileIntegrity.Result actual=FileIntegrity.copy(in,null,r.artifact.bytes,control::check);TransferPublisher.require(r.artifact,actual);}
        // A save-as task without a target stops here in WAITING_DESTINATION. provideSaveTarget
        // requeues it later.
        if(r.destination.equals("saveas")&&r.targetUri.isEmpty()){
            synchronized(gate){control.check();r.downloaded=r.artifact.bytes;r.status=DownloadTask.Status.WAITING_DESTINATION;r.message="下载已校验，请选择保存位置";save(r);}
            return;
        }
        stage(r,DownloadTask.Status.PUBLISHING,"正在写入目标并读回校验",control);
        // The pending callback journals the target's URI and kind before publishing finishes.
        // After a crash, recoverPublication or cleanupPending can then find that target. The
        // complete callback records the final result.
        TransferPublisher.publish(context,partial,r.artifact,r.destination,r.id,r.targetUri.isEmpty()?null:Uri.parse(r.targetUri),
            control,gate,new TransferPublisher.Journal(){public void pending(Uri uri,String kind)throws Exception{
                synchronized(gate){control.check();r.pendingUri=uri.toString();r.pendingKind=kind;save(r);}}
                public void complete(TransferPublisher.Result result)throws Exception{finishPublication(r,result);}});
    }
    /**
     * Needs a ready page identity, a loopback base URL derived from its auth URL, and a cookie
     * free of CR and LF, which would break the header. checkSource then confirms the page did not
     * change in the meantime.
     */
    private RuntimeSource currentSource(BackupControl control)throws IOException{
        control.check();
        HarnessController controller=HarnessController.get(context);PreviewPageSession.Identity identity=controller.getReadyWebPageIdentity();
        if(identity==null)throw new IOException("FILE_RUNTIME_NOT_READY");String base=WebPreviewPolicy.loopbackBaseUrl(identity.authUrl());
        if(base==null)throw new IOException("FILE_RUNTIME_NOT_READY");String cookie=controller.exchangeDshAuthCookie();
        if(cookie==null||cookie.isEmpty()||cookie.indexOf('\r')>=0||cookie.indexOf('\n')>=0)throw new IOException("FILE_AUTH_REQUIRED");
        RuntimeSource source=new RuntimeSource(base,cookie,identity);checkSource(source,control);return source;}
    /**
     * Runs before each request and on each read loop. Any change of the ready page identity aborts
     * the work with FILE_RUNTIME_CHANGED.
     */
    private void checkSource(RuntimeSource source,BackupControl control)throws IOException{control.check();if(!source.identity().equals(HarnessController.get(context).getReadyWebPageIdentity()))throw new IOException("FILE_RUNTIME_CHANGED");}
    private HttpURLConnection connect(RuntimeSource source,String path,BackupControl control)throws Exception{checkSource(source,control);
        // Redirects are not followed, so every request stays on the checked base URL.
        HttpURLConnection connection=(HttpURLConnection)new URL(source.base()+path).openConnection();connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(TransferProtocol.CONNECT_TIMEOUT_MS);connection.setReadTimeout(TransferProtocol.CONTENT_READ_TIMEOUT_MS);connection.setRequestProperty("Cookie",source.cookie());
        // Identity encoding keeps the body uncompressed, so byte counts match the artifact size.
        // The Origin header is the base URL with its last character dropped.
        connection.setRequestProperty("Accept-Encoding","identity");connection.setRequestProperty("Origin",source.base().substring(0,source.base().length()-1));activeConnection=connection;return connection;}
    /**
     * POSTs id, sha256 and bytes and accepts at most 16384 bytes of JSON in reply. contentUrl is
     * stripped before parsing, so content is only ever fetched from the fixed endpoint. On cancel,
     * disconnectAsync closes the connection, which ends a blocked read.
     */
    private TransferArtifact resolve(RuntimeSource source,TransferArtifact expected,BackupControl control)throws Exception{
        HttpURLConnection c=connect(source,"api/dsha/files/resolve",control);c.setReadTimeout(TransferProtocol.SOURCE_VERIFY_READ_TIMEOUT_MS);try(AutoCloseable ignored=control.onCancel(()->disconnectAsync(c))){
            c.setRequestMethod("POST");c.setDoOutput(true);byte[] body=new JSONObject().put("id",expected.id).put("sha256",expected.sha256)
                .put("bytes",expected.bytes).toString().getBytes(StandardCharsets.UTF_8);c.setRequestProperty("Content-Type","application/json");
            c.setFixedLengthStreamingMode(body.length);try(OutputStream out=c.getOutputStream()){out.write(body);}if(c.getResponseCode()!=200)throw new IOException("FILE_HTTP_"+c.getResponseCode());
            ByteArrayOutputStream bytes=new ByteArrayOutputStream();try(InputStream in=c.getInputStream()){byte[] b=new byte[4096];for(int n;(n=in.read(b))>=0;){checkSource(source,control);if(bytes.size()+n>16384)throw new IOException("FILE_MANIFEST_TOO_LARGE");bytes.write(b,0,n);}}checkSource(source,control);
            JSONObject value=new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));value.remove("contentUrl");return TransferArtifact.fromJson(value);}
        finally{c.disconnect();activeConnection=null;}
    }
    private void download(RuntimeSource source,Record r,File partial,long offset,BackupControl control)throws Exception{
        // Asks for the rest of the file from offset. With If-Range on the quoted hash, the range
        // should only be honoured while the server's version still matches that hash.
        HttpURLConnection c=connect(source,"api/dsha/files/content?id="+Uri.encode(r.artifact.id),control);c.setRequestProperty("Range","bytes="+offset+"-");
        c.setRequestProperty("If-Range","\""+r.artifact.sha256+"\"");try(AutoCloseable ignored=control.onCancel(()->disconnectAsync(c))){
            // TransferProtocol.responseOffset turns the status code, Content-Range, Content-Length
            // and ETag into the offset where writing begins. This may differ from the requested
            // offset.
            long start=TransferProtocol.responseOffset(c.getResponseCode(),offset,r.artifact.bytes,c.getHeaderField("Content-Range"),
                c.getHeaderField("Content-Length"),c.getHeaderField("ETag"),r.artifact.sha256);long started=SystemClock.elapsedRealtime();long done=start;
            try(InputStream in=c.getInputStream();OutputStream out=TransferFiles.write(partial,start)){
            // A chunk that would push the total past artifact.bytes fails at once, so partial
            // never grows beyond the expected size.
            try{byte[] buffer=new byte[65536];long last=start;for(int n;(n=in.read(buffer))>=0;){checkSource(source,control);if(n>r.artifact.bytes-done)throw new IOException("FILE_LENGTH_INVALID");out.write(buffer,0,n);done+=n;
                // Progress is saved at most every 500 ms and on the final byte. Speed is the bytes
                // since the last update times 1000 over the elapsed ms; for example, 3,000,000
                // bytes in 600 ms gives 5,000,000 bytes per second.
                long now=SystemClock.elapsedRealtime();if(now-started>=500||done==r.artifact.bytes){synchronized(gate){control.check();r.downloaded=done;
                    // The flush in finally keeps bytes already received in partial even on error,
                    // so the next resume starts after them.
                    r.speed=(done-last)*1000/Math.max(1,now-started);r.message="正在下载";save(r);emit();}started=now;last=done;}}}finally{out.flush();}}
            // A stream that ends early throws, but partial keeps what arrived.
            if(done!=r.artifact.bytes)throw new IOException("FILE_TRANSFER_INTERRUPTED");checkSource(source,control);}
        finally{c.disconnect();activeConnection=null;}
    }

    /**
     * control.check runs under the same lock as the status change. A pause that set PAUSED is
     * therefore never overwritten by a later stage.
     */
    private void stage(Record r,DownloadTask.Status status,String message,BackupControl control)throws Exception{
        synchronized(gate){control.check();r.status=status;r.message=message;r.speed=0;save(r);emit();}
    }
    /**
     * WAITING_DESTINATION, PAUSED, FAILED, COMPLETE and CANCELLED all count as not running.
     */
    private static boolean running(DownloadTask.Status s){return s==DownloadTask.Status.QUEUED||s==DownloadTask.Status.DOWNLOADING||s==DownloadTask.Status.VERIFYING||s==DownloadTask.Status.PUBLISHING;}
    private boolean busy(){return !activeId.isEmpty()||records.values().stream().anyMatch(r->running(r.status));}
    /**
     * postValue allows this to run on any thread. The list is reversed so the newest task comes
     * first.
     */
    private void emit(){synchronized(gate){ArrayList<DownloadTask> list=new ArrayList<>();for(Record r:records.values())list.add(r.snapshot());
        Collections.reverse(list);state.postValue(new State(list,busy(),activeId));}}
    private Record require(String id)throws IOException{Record r=records.get(id);if(r==null)throw new IOException("FILE_TASK_NOT_FOUND");return r;}
    /**
     * The id must be 36 lowercase hex digits or hyphens, the shape of UUID.toString, so an id
     * cannot reach a path outside root.
     */
    private File taskDir(String id)throws IOException{if(id==null||!id.matches("[a-f0-9-]{36}"))throw new IOException("FILE_TASK_ID");return new File(root,id);}
    private File ensureTaskDir(String id)throws IOException{taskDir(id);TransferFiles.directory(privateFiles,"transfers");return TransferFiles.directory(root,id);}
    private File partial(Record r)throws IOException{return new File(taskDir(r.id),"partial");}
    private File journal(String id)throws IOException{return new File(taskDir(id),"task.json");}
    /**
     * The journal holds the public fields plus the recovery fields. restore reads
     * task.json.previous when task.json is missing.
     */
    private void save(Record r)throws Exception{File dir=ensureTaskDir(r.id);JSONObject j=json(r).put("local",r.local).put("pendingUri",r.pendingUri).put("pendingKind",r.pendingKind).put("targetUri",r.targetUri);
        TransferFiles.FS.atomic(dir,"task.json",j.toString().getBytes(StandardCharsets.UTF_8));}
    /**
     * A failed write only changes the message. The record in memory and the partial file keep
     * their progress.
     */
    private void saveQuietly(Record r){try{save(r);}catch(Exception error){r.message="记录写入失败，进度文件保留";}}
    /**
     * Directories are read in name order, which for random UUIDs is not creation order. At most
     * 200 are loaded, and invalid or unreadable entries are skipped silently.
     */
    private void restore(){File[] found=root.listFiles();if(found==null)return;Arrays.sort(found,Comparator.comparing(File::getName));
        for(File dir:found){if(records.size()>=200||!dir.getName().matches("[a-f0-9-]{36}"))continue;try{if(!TransferFiles.FS.stat(dir).type.equals("DIRECTORY"))continue;File file=new File(dir,"task.json");if(TransferFiles.FS.stat(file).type.equals("MISSING"))file=new File(dir,"task.json."+"previous");byte[]raw=TransferFiles.FS.small(file,32768);
            JSONObject o=new JSONObject(new String(raw,StandardCharsets.UTF_8));Record r=create(TransferArtifact.fromJson(o.getJSONObject("artifact")),o.getString("destination"),o.optBoolean("local"));
            // A journal whose id differs from its directory name is skipped.
            r.id=dir.getName();if(!r.id.equals(o.getString("id")))continue;r.status=DownloadTask.Status.valueOf(o.getString("status"));r.uri=o.optString("uri");
            r.location=o.optString("location");r.displayName=o.optString("displayName",r.artifact.name);r.mime=o.optString("mime",r.artifact.mime);r.createdAt=o.getLong("createdAt");
            r.pendingUri=o.optString("pendingUri");r.pendingKind=o.optString("pendingKind");r.targetUri=o.optString("targetUri");r.message=o.optString("message");
            // downloaded comes from the partial file's actual size rather than from the journal.
            // Complete tasks, whose partial is deleted, report the full size.
            r.downloaded=TransferFiles.size(partial(r));if(r.status==DownloadTask.Status.COMPLETE)r.downloaded=r.artifact.bytes;
            // Tasks that were running become PAUSED after a restart, and stay that way until
            // resume is called.
            if(running(r.status)){r.status=DownloadTask.Status.PAUSED;r.message="应用或手机已重启，进度保留，请手动继续";}records.put(r.id,r);
        }catch(Exception ignored){}}
    }
    /**
     * For a media entry, the row is deleted only while is_pending is 1, so a finalized item is
     * kept. The pending fields are cleared either way, and a save-as task also loses its target,
     * so it must be given a new one.
     */
    private void cleanupPending(Record r)throws Exception{if(r.pendingUri.isEmpty())return;Uri uri=Uri.parse(r.pendingUri);if("media".equals(r.pendingKind)){
        try(Cursor c=context.getContentResolver().query(uri,new String[]{"is_pending"},null,null,null)){if(c!=null&&c.moveToFirst()&&c.getInt(0)==1)context.getContentResolver().delete(uri,null,null);}}
        r.pendingKind="";r.pendingUri="";if(r.destination.equals("saveas"))r.targetUri="";}

    /** Completes a media item that the provider already finalized (no longer pending) but whose completion was
      * not yet recorded. The stored content is verified again before the task is marked complete. */
    private boolean recoverPublication(Record r,BackupControl control)throws Exception{
        if(!"media".equals(r.pendingKind)||r.pendingUri.isEmpty())return false;
        Uri uri=Uri.parse(r.pendingUri);String displayName=r.artifact.name;boolean finalized=false;
        try(Cursor cursor=context.getContentResolver().query(uri,new String[]{"is_pending",
                "_display_name"},null,null,null)){
            // is_pending 0 means the provider already committed the item. The provider's display
            // name is used for the result.
            if(cursor!=null&&cursor.moveToFirst()&&cursor.getInt(0)==0){finalized=true;displayName=cursor.getString(1);}
        }
        if(!finalized)return false;
        try(InputStream input=DocumentStreams.input(context.getContentResolver(),uri,control)){
            // The stored item is read back and its size and hash are checked before the task
            // counts as complete.
            TransferPublisher.require(r.artifact,FileIntegrity.copy(input,null,r.artifact.bytes,control::check));
        }
        synchronized(gate){control.check();finishPublication(r,new TransferPublisher.Result(uri,displayName,r.artifact.mime,
            r.destination.equals("gallery")?"Pictures/DSHA":"Download/DSHA"));}
        return true;
    }
    /**
     * The journal is saved as COMPLETE before the partial file is deleted. A crash in between
     * leaves a complete task that still has its partial file.
     */
    private void finishPublication(Record r,TransferPublisher.Result result)throws Exception{
        r.uri=result.uri().toString();r.displayName=result.name();r.mime=result.mime();r.location=result.location();r.targetUri="";r.pendingKind="";r.pendingUri="";
        r.downloaded=r.artifact.bytes;r.speed=0;r.status=DownloadTask.Status.COMPLETE;r.message="文件已保存并校验";save(r);
        try{File p=partial(r);if(TransferFiles.FS.stat(p).type.equals("FILE"))TransferFiles.FS.delete(p);}catch(IOException ignored){}
        releaseWhenUnreferenced(r.artifact);}
    private void releaseWhenUnreferenced(TransferArtifact artifact){
        // Local artifacts exist only on this device, so they need no release request.
        if(artifact.id.startsWith("local-"))return;
        synchronized(gate){pendingReleases.add(artifact.id);saveReleases();}
        flushReleases();
    }
    /**
     * Only one release run happens at a time. When it ends, ids added after its snapshot trigger
     * another run; for example, a snapshot of {a} with b added meanwhile schedules a second flush.
     */
    private void flushReleases(){HashSet<String> ids;synchronized(gate){
        if(releasing||pendingReleases.isEmpty())return;releasing=true;ids=new HashSet<>(pendingReleases);}
        releaseWorker.execute(()->{try{releasePending();}finally{synchronized(gate){releasing=false;
            if(pendingReleases.stream().anyMatch(x->!ids.contains(x)))flushReleases();}}});
    }
    /**
     * Processes ids in order and skips any still used by an unfinished task. Status 200, 404 or
     * 410 removes the id from the list. Any other status or error stops the loop and leaves the
     * rest for the next flush.
     */
    private void releasePending(){
        List<String> ids;synchronized(gate){ids=new ArrayList<>(pendingReleases);}
        for(String id:ids){
            synchronized(gate){
                if(records.values().stream().anyMatch(r->r.artifact.id.equals(id)&&
                        r.status!=DownloadTask.Status.COMPLETE&&r.status!=DownloadTask.Status.CANCELLED))continue;
            }
            HttpURLConnection release=null;
            try{
                // A fresh control ties the release request to no task's cancellation.
                BackupControl control=new BackupControl(null);RuntimeSource source=currentSource(control);checkSource(source,control);
                release=(HttpURLConnection)new URL(source.base()+"api/dsha/files/release").openConnection();
                release.setConnectTimeout(TransferProtocol.RELEASE_TIMEOUT_MS);release.setReadTimeout(TransferProtocol.RELEASE_TIMEOUT_MS);release.setInstanceFollowRedirects(false);
                release.setRequestMethod("POST");release.setRequestProperty("Cookie",source.cookie());
                release.setRequestProperty("Origin",source.base().substring(0,source.base().length()-1));
                release.setRequestProperty("Content-Type","application/json");release.setDoOutput(true);
                byte[]body=new JSONObject().put("id",id).toString().getBytes(StandardCharsets.UTF_8);
                release.setFixedLengthStreamingMode(body.length);try(OutputStream output=release.getOutputStream()){output.write(body);}
                int code=release.getResponseCode();
                if(code==200||code==404||code==410){synchronized(gate){pendingReleases.remove(id);saveReleases();}continue;}
            }catch(Exception ignored){}finally{if(release!=null)release.disconnect();}
            break;
        }
    }
    private void saveReleases(){try{saveReleasesRequired();}catch(Exception ignored){}}
    /**
     * Writes the whole set each time, as a JSON array of ids.
     */
    private void saveReleasesRequired()throws Exception{TransferFiles.FS.atomic(root,"releases.json",new JSONArray(pendingReleases).toString().getBytes(StandardCharsets.UTF_8));}
    private void restoreReleases(){
        // Reads at most 1 MiB and falls back to the .previous file. Only ids of 1 to 256 letters,
        // digits, underscores or hyphens are accepted.
        try{File file=new File(root,"releases.json");if(TransferFiles.FS.stat(file).type.equals("MISSING"))file=new File(root,"releases.json."+"previous");JSONArray input=new JSONArray(new String(TransferFiles.FS.small(file,1048576),StandardCharsets.UTF_8));
            for(int i=0;i<input.length();i++){String id=input.getString(i);if(id.matches("[a-zA-Z0-9_-]{1,256}"))pendingReleases.add(id);}
        }catch(Exception ignored){}
        for(Record r:records.values()){
            // Also queues artifacts of completed or cancelled remote tasks, so a release that was
            // never saved still gets sent.
            if(!r.local&&(r.status==DownloadTask.Status.COMPLETE||r.status==DownloadTask.Status.CANCELLED))pendingReleases.add(r.artifact.id);
        }
    }
    /**
     * Out-of-space errors anywhere in the cause chain win first. Next, a FILE_ code on the top
     * exception is kept, such as "FILE_HTTP_503". Then SecurityException maps to a permission
     * code, and everything else maps to a generic failure code.
     */
    private static String safeError(Exception error){
        for(Throwable t=error;t!=null;t=t.getCause()){
            if(t instanceof ErrnoException&&(((ErrnoException)t).errno==OsConstants.ENOSPC||((ErrnoException)t).errno==OsConstants.EDQUOT))return "FILE_SPACE_INSUFFICIENT";
            String m=t.getMessage();
            if(m!=null&&(m.equals("NO_SPACE")||m.contains("ENOSPC")||m.contains("No space left on device")))return "FILE_SPACE_INSUFFICIENT";
        }
        String message=error.getMessage();if(message!=null&&message.matches("FILE_[A-Z0-9_]{1,80}"))return message;
        if(error instanceof SecurityException)return "FILE_PERMISSION_DENIED";return "FILE_TRANSFER_FAILED";
    }
    /**
     * Disconnecting runs on a daemon thread, so the cancelling thread does not wait on network
     * teardown.
     */
    private static void disconnectAsync(HttpURLConnection connection){Thread thread=new Thread(connection::disconnect,"file-download-cancel");thread.setDaemon(true);thread.start();}
    /**
     * Mutable per-task state, changed by the worker and by callers holding gate. snapshot builds
     * the DownloadTask that State publishes.
     */
    private static final class Record{String id,displayName,mime,destination,uri,location,pendingUri,pendingKind,targetUri;boolean local;TransferArtifact artifact;
        DownloadTask.Status status;long downloaded,speed,createdAt;String message="";Record(){uri="";location="";pendingUri="";pendingKind="";targetUri="";status=DownloadTask.Status.QUEUED;createdAt=System.currentTimeMillis();}
        DownloadTask snapshot(){return new DownloadTask(id,artifact,destination,status,downloaded,speed,message,uri,displayName,location,mime,createdAt);}}
    private record RuntimeSource(String base,String cookie,PreviewPageSession.Identity identity){}
    /**
     * tasks is wrapped unmodifiable, so observers cannot change the published list.
     */
    public static final class State{public final List<DownloadTask> tasks;public final boolean busy;public final String activeId;
        State(List<DownloadTask> tasks,boolean busy,String activeId){this.tasks=Collections.unmodifiableList(tasks);this.busy=busy;this.activeId=activeId;}}
}
