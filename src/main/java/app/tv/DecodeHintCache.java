/*
 * Caches decode metadata (ChannelProbe) per source under a hashed key, with a 512-entry in-memory
 * LRU in front of the SQLite table hints. peekHint answers from memory only and, on a miss, posts
 * a load to its own background HandlerThread; loadHint queries the table synchronously; saveHint
 * writes through to both layers. scheduleHint handles a list of sources one index at a time and
 * starts a MediaProbeTask only when no stored hint exists and no retry delay is pending.
 * invalidate bumps a generation counter so running chains see they are stale, while missingKeys
 * and retryAt act as bounded negative caches.
 */
package app.tv;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class DecodeHintCache{
    /**
     * Order matters: fromCursor reads values by position 1 to 8, skipping source_key at position
     * 0.
     */
    public static final String[] COLUMNS={"source_key","w","h","codec","depth","scan","fps","origin","updated"};
    public final HandlerThread thread;
    public final HintDatabase database;
    public final Handler handler;
    public final HintTaskQueue taskQueue;
    /**
     * Guarded by synchronizing on the map itself, not on lock; putCache and getCached both do so.
     */
    public final LinkedHashMap<String,ChannelProbe> cache;
    /**
     * peekHint adds a key before posting its load, and add returns false for a present key, so
     * repeat peeks post nothing more.
     */
    public final Set<String> loadingKeys;
    public final Set<String> missingKeys;
    public final ConcurrentHashMap<String,Long> retryAt;
    public final ConcurrentHashMap keyedValues;
    public final AtomicInteger generation;
    public final Object lock;
    public volatile String pendingKey;
    public volatile boolean stopped;
    public DecodeHintCache(MainActivity owner){
        this.thread=new HandlerThread("channel-decode-hints",Process.THREAD_PRIORITY_BACKGROUND);
        this.taskQueue=new HintTaskQueue();
        // The final true makes iteration run from least to most recently accessed, which the
        // eviction loop in putCache relies on.
        this.cache=new LinkedHashMap<String,ChannelProbe>(32,0.75f,true);
        this.loadingKeys=Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());
        this.missingKeys=Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());
        this.retryAt=new ConcurrentHashMap<String,Long>();
        this.keyedValues=new ConcurrentHashMap();
        this.generation=new AtomicInteger();
        this.lock=new Object();
        this.database=new HintDatabase(owner.getApplicationContext(),1);
        // The thread must be started first: HandlerThread.getLooper returns null for a thread that
        // is not running.
        this.thread.start();
        this.handler=new Handler(this.thread.getLooper());
        this.handler.post(new HintTask(this,1));
    }
    public void putCache(String key,ChannelProbe meta){
        synchronized(this.cache){
            this.cache.put(key,meta);
            // Access-ordered map: evict least recently used entries beyond 512.
            while(this.cache.size()>512){
                this.cache.remove(this.cache.keySet().iterator().next());
            }
        }
        this.missingKeys.remove(key);
        this.retryAt.remove(key);
    }
    public ChannelProbe getCached(String key){
        synchronized(this.cache){
            return this.cache.get(key);
        }
    }


    /**
     * Runs under lock so it cannot interleave with the check-and-start block in scheduleHint; the
     * probe that was pending gets a 5-second retry delay.
     */
    public void invalidate(){
        synchronized(this.lock){
            this.generation.incrementAndGet();
            final String key=this.pendingKey;
            this.pendingKey=null;
            if(key!=null){
                this.setExpiry(key,5000L);
            }
            this.taskQueue.clear();
        }
    }
    public void setExpiry(String key,long delay){
        // Bounded by clearing the whole map at 512 entries rather than evicting one, so every
        // earlier delay is dropped together.
        if(this.retryAt.size()>=512){
            this.retryAt.clear();
        }
        this.retryAt.put(key,SystemClock.elapsedRealtime()+delay);
    }
    public ChannelProbe peekHint(final String source){
        if(source==null||this.stopped){
            return null;
        }
        final String key=AppUtils.hashKey("decode_hint",source);
        ChannelProbe cached=this.getCached(key);
        if(cached==null&&!this.missingKeys.contains(key)&&this.loadingKeys.add(key)){
            this.handler.post(new HintKeyTask(this,key,0));
        }
        return cached;
    }
    /**
     * Queries on the calling thread. No row, an incomplete row or a runtime failure all mark the
     * key missing, so later calls return null from the negative set without touching the database.
     */
    public ChannelProbe loadHint(String key){
        ChannelProbe cached=this.getCached(key);
        if(cached!=null||this.missingKeys.contains(key)){
            return cached;
        }
        try{
            Cursor cursor=this.database.getReadableDatabase().query(
                "hints",COLUMNS,
                "source_key=?",
                new String[]{key},null,null,null);
            try{
                if(cursor.moveToFirst()){
                    ChannelProbe result=fromCursor(cursor);
                    if(result.isComplete()){
                        this.putCache(key,result);
                        return result;
                    }
                }
                this.markMissing(key);
            }finally{
                cursor.close();
            }
        }catch(RuntimeException ex){
            this.markMissing(key);
            Log.w("ChannelDecodeHints","Unable to read advisory metadata",ex);
        }
        return null;
    }
    public void markMissing(String key){
        if(this.missingKeys.size()>=512){
            this.missingKeys.clear();
        }
        this.missingKeys.add(key);
    }
    public static ChannelProbe fromCursor(Cursor cursor){
        return new ChannelProbe(cursor.getInt(1),cursor.getInt(2),cursor.getString(3),cursor.getInt(4),cursor.getString(5),cursor.getFloat(6),cursor.getInt(7),cursor.getLong(8));
    }
    /**
     * Returns early when stopped, when token is stale or when idx is past the end. A key with no
     * stored hint and no pending delay gets a probe whose callback carries idx, sources and token;
     * any other key posts a ListRangeTask with the same list, index and token instead.
     */
    public void scheduleHint(final ArrayList<String> sources,final int idx,final int token){
        if(this.stopped||token!=this.generation.get()||idx>=sources.size()){
            return;
        }
        final String url=sources.get(idx);
        final String key=AppUtils.hashKey("decode_hint",url);
        Long lockedUntil=this.retryAt.get(key);
        // For example, after invalidate sets retryAt to now plus 5000, this key is skipped for 5
        // seconds even though it has no hint.
        if(this.loadHint(key)==null&&(lockedUntil==null||lockedUntil<=SystemClock.elapsedRealtime())){
            // The stop and token checks repeat under lock because invalidate may have run since
            // the first check.
            synchronized(this.lock){
                if(this.stopped||token!=this.generation.get()){
                    return;
                }
                this.pendingKey=key;
                final long startedAt=SystemClock.elapsedRealtime();
                HintDecodeCallback callback=new HintDecodeCallback(this,key,startedAt,token,idx,sources);
                int queueGeneration=this.taskQueue.generation.get();
                this.taskQueue.executor.execute(new MediaProbeTask(this.taskQueue,queueGeneration,true,url,null,"nTv/1.0",null,callback));
            }
        }
        else{
            this.handler.post(new ListRangeTask(this,sources,idx,token,0));
        }
    }
    /**
     * A stored hint wins if its origin is higher, or the origins match and the new one
     * isNoBetterThan it; stored origin 2 beats new origin 1. Otherwise memory is updated first,
     * then the row is replaced, and a database failure is only logged.
     */
    public void saveHint(String key,ChannelProbe meta){
        ChannelProbe current=this.loadHint(key);
        if(current!=null&&(current.origin>meta.origin||current.origin==meta.origin&&meta.isNoBetterThan(current))){
            return;
        }
        this.putCache(key,meta);
        try{
            ContentValues values=new ContentValues();
            values.put("source_key",key);
            values.put("w",meta.width);
            values.put("h",meta.height);
            values.put("codec",meta.codec);
            values.put("depth",meta.depth);
            values.put("scan",meta.scan);
            values.put("fps",meta.fps);
            values.put("origin",meta.origin);
            values.put("updated",meta.updated);
            this.database.getWritableDatabase().insertWithOnConflict(
                "hints",null,values,
                SQLiteDatabase.CONFLICT_REPLACE);
        }catch(RuntimeException ex){
            Log.w("ChannelDecodeHints","Unable to save advisory metadata",ex);
        }
    }
}
