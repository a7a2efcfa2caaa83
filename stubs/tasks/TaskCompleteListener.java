// Stand-in for a Google services task listener (Google services are not here); see README.
package tasks;

public interface TaskCompleteListener<T> {

    void onComplete(TaskResult<T> task);
}
