package app.remote;

import java.util.ArrayList;

/**
 * Runs the session login on whatever thread runs it and stores the result code; every task type
 * does the same call.
 */
public final class AsyncCallTask implements Runnable {
    public int result;
    public final int taskType;
    public String firstArg;
    public String secondArg;
    public ArrayList items;

    public AsyncCallTask(int taskType) {
        this.taskType = taskType;
    }

    @Override
    public final void run() {
        switch (this.taskType) {
            case 0:
                this.result = RemoteSession.instance.login(this.firstArg, this.secondArg, this.items);
                break;
            default:
                this.result = RemoteSession.instance.login(this.firstArg, this.secondArg, this.items);
        }

    }
}
