/* Stand-in for the DJI UX SDK beta (dji.ux.beta.core.base.widget.Reactions): only the members this app calls. */
package dji.ux.beta.core.base.widget;

import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * The subscriptions of a widget: reactions live while it is attached, disposables until it is detached.
 */
final class Reactions {
    private CompositeDisposable reactions;
    private final CompositeDisposable disposables = new CompositeDisposable();

    void attach(Runnable reactToModelChanges) {
        reactions = new CompositeDisposable();
        reactToModelChanges.run();
    }

    void detach() {
        if (reactions != null) reactions.dispose();
        reactions = null;
        disposables.clear();
    }

    void addReaction(Disposable reaction) {
        if (reactions == null) throw new IllegalStateException("Call addReaction only from reactToModelChanges");
        reactions.add(reaction);
    }

    void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }
}
