/*
 * Runs fetch jobs on a lazily created fixed thread pool and stores each non-null result in a
 * caller-supplied map under the job's key. Jobs stay in a pending set until they succeed. This
 * lets startFetching resubmit the jobs still pending after stopFetching has shut the pool down.
 * The map's monitor guards both the pending set and the pool. restrictFetch keeps addFetchable and
 * startFetching from submitting jobs, but it does not stop jobs already queued.
 */
package com.obririo.voip.utils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Fetcher<K,V> {

    public interface Fetchable<K,V>{
        K getKey();
        V fetch();
        void onFetchSucceed(V value);
        void onFetchFailed();
        void onFetchFinished();
    }


    private final Map<K, V> cache;
    private boolean fetchAllowed = true;
    private int poolSize;
    private ExecutorService threadPool;
    /**
     * A job leaves this set only after a non-null fetch, so failed jobs remain and are retried by
     * the next startFetching.
     */
    private final Set<Fetchable<K,V>> objectsToFetch;

    public Fetcher(Map<K, V> cache, int poolSize) {
        this.cache = cache;
        this.poolSize = poolSize;
        this.objectsToFetch = new HashSet<Fetchable<K, V>>();
    }

    public void addFetchable(Fetchable<K,V> fetchable){
        synchronized (cache){
            objectsToFetch.add(fetchable);
        }
        if(fetchAllowed){
            fetch(fetchable);
        }
    }

    public void fetch(final Fetchable<K,V> fetchable) {
        Runnable r = new Runnable() {
            public void run() {
                // Runs on a pool thread outside any lock, so a slow fetch does not block other
                // callers.
                V v = fetchable.fetch();
                if (v != null) {
                    synchronized (cache) {
                        cache.put(fetchable.getKey(), v);
                        objectsToFetch.remove(fetchable);
                    }
                    fetchable.onFetchSucceed(v);
                } else {
                    fetchable.onFetchFailed();
                }
                // Called after either outcome, following the success or failure callback.
                fetchable.onFetchFinished();
            }
        };
        synchronized (cache) {
            // Created on first use, and created again after stopFetching has cleared it.
            if (threadPool == null) {
                threadPool = Executors.newFixedThreadPool(poolSize);
            }
            threadPool.execute(r);
        }
    }

    public void startFetching(){
        synchronized (cache){
            if(fetchAllowed) {
                for (Fetchable<K, V> fetchable : objectsToFetch) {
                    fetch(fetchable);
                }
            }
        }
    }

    public void stopFetching(){
        synchronized (cache){
            if(threadPool != null) {
                // shutdownNow interrupts running jobs and drops queued ones; the dropped jobs
                // remain pending for a later startFetching.
                threadPool.shutdownNow();
                threadPool = null;
            }
        }
    }

    public void allowFetch(){
        fetchAllowed = true;
    }

    public void restrictFetch(){
        fetchAllowed = false;
    }

    public boolean isFetchAllowed(){
        return fetchAllowed;
    }

}
