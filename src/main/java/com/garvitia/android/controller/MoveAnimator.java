/*
 * Slides a view toward a target X/Y on the main thread. The animator reposts itself to a
 * main-looper Handler, one step per run. Each run moves the view a fraction of its remaining
 * distance, and that fraction grows with time until it reaches 1 after 400 ms. An optional
 * callback fires once when the rounded position equals the target. Each instance drives one move
 * at a time: calling start again replaces the view, target, start time and callback.
 */
package com.garvitia.android.controller;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class MoveAnimator implements Runnable {
    private View view;
    private float destinationX;
    private float destinationY;
    private long startingTime;
    private MoveAnimatorCallback callback;

    /**
     * Because the Handler is bound to the main Looper, view updates happen on the UI thread even
     * if start is called from another thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public interface MoveAnimatorCallback {
        void onAnimationComplete(View view);
    }

    public void start(View aView, float aDestinationX, float aDestinationY) {
        destinationX = aDestinationX;
        destinationY = aDestinationY;

        view = aView;
        // A new move replaces the one running, its callback too
        callback = null;
        startingTime = System.currentTimeMillis();

        // Removes any pending step from an earlier move, so two step chains never run at once.
        handler.removeCallbacks(this);
        handler.post(this);
    }

    public void start(View aView, float aDestinationX, float aDestinationY, MoveAnimatorCallback aCallback) {
        destinationX = aDestinationX;
        destinationY = aDestinationY;
        view = aView;
        callback = aCallback;

        startingTime = System.currentTimeMillis();

        handler.removeCallbacks(this);
        handler.post(this);
    }

    @Override
    public void run() {
        // If the view is detached, the step does nothing and does not repost. The move then stops
        // quietly and the callback never fires.
        if (view != null && view.getParent() != null) {
            // The fraction is applied to the remaining distance, not the total. From x=0 toward
            // 100: at 100 ms the fraction is 0.25, giving x=25; at 200 ms it is 0.5 of the
            // remaining 75, giving x=62.5; from 400 ms the fraction is 1 and the view lands on 100
            // exactly.
            float progress = (float) (System.currentTimeMillis() - startingTime) / 400;
            progress = Math.min(1f, progress);

            float deltaX = (destinationX - view.getX()) * progress;
            float deltaY = (destinationY - view.getY()) * progress;

            move(deltaX, deltaY);

            if (progress < 1f) {
                handler.post(this);
            }

            // Check if movement is complete
            if ((Math.round(destinationX) == Math.round(view.getX())) && (Math.round(destinationY) == Math.round(view.getY()))) {
                stop();

                if (callback != null) {
                    callback.onAnimationComplete(view);
                    // Cleared so the callback cannot fire a second time for the same move.
                    callback = null;
                }
            }
        }
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    private void move(float aDeltaX, float aDeltaY) {
        view.setX(view.getX() + aDeltaX);
        view.setY(view.getY() + aDeltaY);
        view.invalidate();
    }
}
