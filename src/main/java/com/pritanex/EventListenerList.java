/*
 * Keeps listeners through weak references, so being registered does not keep a listener alive.
 * dispatchEvent calls the runner once for each live listener, each on a newly started thread, so
 * listeners run in no fixed order and may overlap. All operations lock the list, and entries whose
 * listener was collected are pruned during dispatch.
 */
package com.pritanex;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.ListIterator;

final class EventListenerList <T>{
    public abstract static class EventRunner <T1> {
        public abstract void run(T1 listener);
    }

    private final LinkedList <WeakReference <T>> eventHandlers =
        new LinkedList <WeakReference <T>>(); //registered listeners

    void dispatchEvent(final EventRunner <T> runner) {
    	synchronized(eventHandlers){
            for(ListIterator <WeakReference <T>> references = eventHandlers.listIterator(); references.hasNext();){
                WeakReference <T> listeners = references.next();
                final T listener = listeners.get();
                //If the listener has been garbage collected
                if(listener == null) {
                    references.remove();
                }
                else {
                    Thread t = new Thread() {
                        @Override
                        public void run() {
                            runner.run(listener);
                        }
                    };

                    t.start();
                }
            }
        }
    }

    void removeListener(T listener) {
    	synchronized(eventHandlers){
            for(ListIterator <WeakReference <T>> references = eventHandlers.listIterator(); references.hasNext();){
                WeakReference <T> listeners = references.next();
                T element = listeners.get();
                //If it exists, remove it
                if(listener == element){
                    references.remove();
                }
            }
        }
    }

    void addListener(T listener) {
    	synchronized(eventHandlers){
            // Removing first keeps one entry per listener; the nested lock on the same list is
            // reentrant.
            removeListener(listener);
            eventHandlers.add(new WeakReference <T>(listener));
        }
    }

    public void clear() {
    	synchronized(eventHandlers){
            eventHandlers.clear();
        }
    }

}
