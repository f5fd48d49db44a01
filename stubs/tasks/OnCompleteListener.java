// Stand-in for the Play services task listener: told once when its Task completes.
package tasks;

public interface OnCompleteListener {
    void onComplete(Task task);
}
