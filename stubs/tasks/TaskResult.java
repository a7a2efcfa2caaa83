// Stand-in for a Google services task (Google services are not here); see README. It is created
// complete and tells its listener at once.
package tasks;

public class TaskResult<T> {

    private final boolean successful;
    private final T result;

    public TaskResult(boolean successful, T result) {
        this.successful = successful;
        this.result = result;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public T getResult() {
        return result;
    }

    public TaskResult<T> addCompleteListener(TaskCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
