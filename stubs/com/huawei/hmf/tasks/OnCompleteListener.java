/* Stand-in for HMS Core's com.huawei.hmf.tasks.OnCompleteListener: told when a Task ends. */
package com.huawei.hmf.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
