// Stand-in for the Play services Task that the Play asset-pack API and the Cronet provider
// installer hand back: a plain task that is completed once, with a result or an exception, and
// tells its listeners (at once when it is already complete).
package tasks;

import java.util.ArrayList;
import java.util.List;

public class Task {
    private boolean m_complete = false;
    private Object m_result = null;
    private Exception m_exception = null;
    private final List<OnCompleteListener> m_listeners = new ArrayList<OnCompleteListener>();

    public static Task forResult(Object result) {
        Task task = new Task();
        task.complete(result, null);
        return task;
    }

    public static Task forException(Exception exception) {
        Task task = new Task();
        task.complete(null, exception);
        return task;
    }

    void complete(Object result, Exception exception) {
        List<OnCompleteListener> listeners;
        synchronized (this) {
            m_result = result;
            m_exception = exception;
            m_complete = true;
            listeners = new ArrayList<OnCompleteListener>(m_listeners);
            m_listeners.clear();
        }
        for (OnCompleteListener listener : listeners) {
            listener.onComplete(this);
        }
    }

    public Task addOnCompleteListener(OnCompleteListener listener) {
        synchronized (this) {
            if (!m_complete) {
                m_listeners.add(listener);
                return this;
            }
        }
        listener.onComplete(this);
        return this;
    }

    public synchronized boolean isComplete() {
        return m_complete;
    }

    public synchronized boolean isSuccessful() {
        return m_complete && m_exception == null;
    }

    /** The result; a failed task throws its exception wrapped, an unfinished one throws too. */
    public synchronized Object getResult() {
        if (!m_complete) {
            throw new IllegalStateException("task is not yet complete");
        }
        if (m_exception != null) {
            throw new RuntimeException(m_exception);
        }
        return m_result;
    }
}
