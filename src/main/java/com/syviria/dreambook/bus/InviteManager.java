/*
 * Passes invite state changes to one registered listener: state 1 goes to onInviteAccepted and any
 * other value to onInviteRejected. The listener is set and cleared under a static lock, and
 * removeListener clears it only while it still holds that same object.
 */
package com.syviria.dreambook.bus;

import com.syviria.dreambook.model.InviteState;

public class InviteManager {

    private InviteListener listener;

    private static final Object lock = new Object();
    private static InviteManager instance;

    public static InviteManager getInstance(){
        if(null == instance){
            synchronized (lock){
                if(null == instance){
                    instance = new InviteManager();
                }
            }
        }
        return instance;
    }

    public void setListener(InviteListener listener) {
        synchronized (lock){
            this.listener = listener;
        }
    }

    public void dispatchInviteState(InviteState state){
        // The listener is copied under the lock and called outside it, so the callback runs
        // without the lock and a concurrent removal cannot null it mid-dispatch.
        InviteListener listener;
        synchronized (lock){
            listener = this.listener;
        }
        if(listener != null){
            // state must not be null, or this call throws.
            if(state.getInviteState() == 1){
                listener.onInviteAccepted(state);
            } else {
                listener.onInviteRejected(state);
            }
        }
    }

    public void removeListener(InviteListener listener){
        if(this.listener == listener){
            synchronized (lock){
                if(this.listener == listener){
                    this.listener = null;
                }
            }
        }
    }

    public interface InviteListener{
        void onInviteAccepted(InviteState state);

        void onInviteRejected(InviteState state);
    }
}
