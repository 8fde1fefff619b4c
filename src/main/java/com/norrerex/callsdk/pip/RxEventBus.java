package com.norrerex.callsdk.pip;

import android.os.Handler;
import android.os.Looper;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * App-wide bus that carries call actions (answer, close, end, reject...) from receivers, pushes and
 * notifications to the running call screen. Only events passed after subscribing are received.
 */
public class RxEventBus {

    private static RxEventBus sInstance;

    private final Subject<CallScreenEvent> subject = PublishSubject.<CallScreenEvent>create().toSerialized();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private RxEventBus() {
    }

    public static synchronized RxEventBus getInstance() {
        if (sInstance == null) {
            sInstance = new RxEventBus();
        }
        return sInstance;
    }

    /**
     * Subscribers update the call screen, so an event passed from another thread (e.g. a push
     * arriving on a worker thread) is handed over on the main thread; on the main thread it is
     * delivered at once.
     */
    public void passEvent(final CallScreenEvent event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            subject.onNext(event);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    subject.onNext(event);
                }
            });
        }
    }

    public Observable<CallScreenEvent> getEvents() {
        return subject;
    }
}
