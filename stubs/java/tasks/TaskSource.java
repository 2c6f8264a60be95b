// Stand-in for Play services' TaskCompletionSource: the side that finishes its task.
package tasks;

public final class TaskSource {
    public final PendingTask<Object> task = new PendingTask<>();

    public void setResult(Object result) {
        task.finish(result, null);
    }

    public void setException(Exception error) {
        task.finish(null, error);
    }
}
