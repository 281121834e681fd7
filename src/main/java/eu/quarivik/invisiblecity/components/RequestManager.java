package eu.quarivik.invisiblecity.components;

import android.content.Context;

import f.c.a.h_2;
import f.c.a.i_2;

public class RequestManager {

    private static RequestManager instance;
    private i_2 requestQueue;
    private Context appContext;

    private RequestManager(Context context){
        appContext = context;
        requestQueue = getRequestQueue();
    }

    /**
     * Only one instance exists. The context from the first call is kept, and later callers'
     * contexts are ignored.
     */
    public static synchronized RequestManager getInstance(Context context){
        if (instance == null){
            instance = new RequestManager(context);
        }

        return instance;
    }

    public i_2 getRequestQueue() {
        if (requestQueue == null){
            // Created lazily from the application context of the first context passed in.
            requestQueue = f.c.a.q.i_2.a(appContext.getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToQueue(h_2<T> request ){
        getRequestQueue().a(request);
    }

    public void cancelByTag(final String tag){

        if (requestQueue != null){
            requestQueue.a(new i_2.b() {
                @Override
                public boolean a(h_2<?> request) {
                    // Requests without a tag never match, and neither does a null tag.
                    if (request != null && request.v() != null && tag != null){
                        return request.v().equals(tag);
                    }
                    return false;
                }
            });
        }

    }

    public <T> void addToQueueIfNotTagged(h_2<T> request, Object tag){
        if (!getRequestQueue().a((String)tag)){
            request.b(tag);
            getRequestQueue().a(request);
        }
    }


    /**
     * Unlike addToQueueIfNotTagged, this adds the request even if the tag is already present.
     */
    public  <T> void enqueue(h_2<T> request, Object tag){
        request.b(tag);
        getRequestQueue().a(request);
    }

}
