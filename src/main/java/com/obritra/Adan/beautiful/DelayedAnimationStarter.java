/*
 * A Runnable that starts an animation on a view when run, holding the view weakly so that a
 * pending run does not keep it alive.
 */
package com.obritra.Adan.beautiful;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class DelayedAnimationStarter implements Runnable {
    private final WeakReference viewRef;
    private final Animation animation;

    public DelayedAnimationStarter(View view, Animation animation) {
        // Once the view is garbage-collected, get returns null and run does nothing.
        this.viewRef = new WeakReference(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View view = (View) this.viewRef.get();
        Animation animation = this.animation;
        // Gone, collected, or animation-less targets are skipped.
        if (view != null && animation != null && view.getVisibility() != View.GONE) {
            view.startAnimation(animation);
        }
    }
}
