/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.base.SchedulerProvider): only the members this app calls. */
package dji.ux.beta.core.base;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Scheduler;
import io.reactivex.rxjava3.schedulers.Schedulers;

public final class SchedulerProvider {
    public static Scheduler ui() {
        return AndroidSchedulers.mainThread();
    }

    public static Scheduler io() {
        return Schedulers.io();
    }

    public static Scheduler computation() {
        return Schedulers.computation();
    }
}
