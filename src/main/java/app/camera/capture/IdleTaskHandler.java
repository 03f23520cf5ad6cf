/*
 * Runs PreviewIdleTasks once when the message queue goes idle; returning false removes the handler
 * after that run.
 */
package app.camera.capture;

import android.os.MessageQueue;

import com.solronia.camera.PhotoModule;

public class IdleTaskHandler implements MessageQueue.IdleHandler {

    public final PhotoModule module;

    public IdleTaskHandler(PhotoModule module) {
        this.module = module;
    }

    @Override
    public boolean queueIdle() {
        PreviewIdleTasks.run();
        return false;
    }
}
