/*
 * Keeps one Volley request queue for the whole process, built on first use, and records the tags
 * of requests queued with a tag. A listener on the queue removes a request's tag when that request
 * finishes or is cancelled. While a tag is recorded, addToQueueIfNotTagged skips any request
 * carrying the same tag. cancelByTag cancels the queued requests whose tag equals a given string.
 */
package eu.quarivik.invisiblecity.components;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

public class RequestManager {

    private static RequestManager instance;
    private RequestQueue requestQueue;
    private Context appContext;
    // Volley cannot tell whether a tag is queued: tags of requests not yet finished or cancelled.
    private final Set<Object> pendingTags = Collections.synchronizedSet(new HashSet<>());

    private RequestManager(Context context){
        appContext = context;
        requestQueue = getRequestQueue();
    }

    /**
     * The method is synchronized, so concurrent first calls cannot build two instances; any later
     * call keeps the context from the first call and ignores its own.
     */
    public static synchronized RequestManager getInstance(Context context){
        if (instance == null){
            instance = new RequestManager(context);
        }

        return instance;
    }

    public RequestQueue getRequestQueue() {
        if (requestQueue == null){
            // The queue is built from the application context rather than the passed context, so
            // it does not keep an Activity alive.
            requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(appContext.getApplicationContext());
            // The listener is registered once, together with the queue, so it covers every request
            // added here, including untagged ones whose null tag is removed harmlessly.
            requestQueue.addRequestFinishedListener(request -> pendingTags.remove(request.getTag()));
        }
        return requestQueue;
    }

    public <T> void addToQueue(Request<T> request ){
        getRequestQueue().add(request);
    }

    public void cancelByTag(final String tag){

        // If no queue has been created yet there is nothing to cancel. The filter matches only
        // when both tags are non-null, so a null tag cancels nothing.
        if (requestQueue != null){
            requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    if (request != null && request.getTag() != null && tag != null){
                        return request.getTag().equals(tag);
                    }
                    return false;
                }
            });
        }

    }

    public <T> void addToQueueIfNotTagged(Request<T> request, Object tag){
        // If the tag is still recorded, the request is dropped without being queued.
        if (!pendingTags.contains(tag)){
            request.setTag(tag);
            pendingTags.add(tag);
            getRequestQueue().add(request);
        }
    }


    /**
     * Unlike addToQueueIfNotTagged, this queues the request even when the tag is already recorded.
     */
    public  <T> void enqueue(Request<T> request, Object tag){
        request.setTag(tag);
        pendingTags.add(tag);
        getRequestQueue().add(request);
    }

}
