/*
 * Keeps a list of views that fan out from a head view. add parks each view at the head's position,
 * displayActions moves the views out in a line one view-size apart, and hideActions draws them
 * back to a point and hides them. The isVisible flag turns true as soon as displayActions starts
 * and false only when a hide animation completes, so it still reads true during a hide.
 */
package com.garvitia.android.controller;

import android.view.View;

import com.garvitia.android.common.ILog;

import java.util.ArrayList;
import java.util.List;

class ActionGroup {
    
    private String  TAG             = "Indo.ActionGroup";
    private List<View> mViews       = new ArrayList<>();
    /**
     * Sizes are read at add time, so a view not yet laid out adds 0. A view added twice counts
     * twice, because the list accepts duplicates.
     */
    private float      totalHeight  = 0;
    private float      totalWidth   = 0;
    private boolean    isVisible    = false;
    private View    headAction   = null;
    
    public ActionGroup(View aHeadAction) {
        headAction = aHeadAction;
    }
    
    public void add(View aView){
        
        boolean isAdded = mViews.add(aView);
        if (isAdded) {
            totalHeight += aView.getHeight();
            totalWidth  += aView.getWidth();

            if(headAction != null) {
                aView.setX(headAction.getX());
                aView.setY(headAction.getY());
                aView.invalidate();
            }
        }
    }
    
    public void remove(View aView){
        
        boolean isRemoved = mViews.remove(aView);
        if (isRemoved) {
            totalHeight -= aView.getHeight();
            totalWidth  -= aView.getWidth();
        }
    }
    
    /**
     * Changes every view without touching the isVisible flag.
     */
    public void setVisibility(int aVisibility){
        for(View view: mViews) {
            view.setVisibility(aVisibility);
            view.invalidate();
        }
    }
    
    public void displayActions(float aSourceX, float aSourceY, int aOrientationX, int aOrientationY) {
        ILog.d(TAG, "displayActions");
        
        for(int  i=0; i < mViews.size(); i++) {
            
            View         view   = mViews.get(i);
            // Example: with source (50, 200), width 100 and orientation (1, 0), view 0 goes to x
            // 150 and view 1 to x 250, while y stays 200. An orientation of -1 fans the other way.
            final float  targetX  = (aSourceX) + (view.getWidth() * (i + 1) * aOrientationX);
            final float  targetY  = (aSourceY) + (view.getHeight() * (i + 1) * aOrientationY);
            ILog.d(TAG, "w: "+ view.getWidth() + ", h: "+ view.getHeight());
            
            MoveAnimator   mv     = new MoveAnimator();
            
            // Each view restarts from the source point before it moves, whatever its current
            // position.
            view.setX(aSourceX);
            view.setY(aSourceY);
            view.setVisibility(View.VISIBLE);
            
            isVisible = true;
            
            mv.start(view, targetX , targetY, new MoveAnimator.MoveAnimatorCallback() {
                
                @Override
                public void onAnimationComplete(View aView) {
                    aView.invalidate();
                }
            });
            
            
        }
    }

    public void hideActions(float aSourceX, float aSourceY) {
        ILog.d(TAG, "hideActions");
        for(int  i=0; i < mViews.size(); i++) {
            
            View         view = mViews.get(i);
            final float  targetX  = (aSourceX);
            final float  targetY  = (aSourceY);
            
            MoveAnimator mv = new MoveAnimator();
            
            mv.start(view, targetX , targetY, new MoveAnimator.MoveAnimatorCallback() {
                
                @Override
                public void onAnimationComplete(View aView) {
                    aView.setVisibility(View.GONE);
                    aView.invalidate();
                    // Each view's completion sets the flag false, so it flips after the first view
                    // finishes collapsing.
                    isVisible = false;
                    ILog.d(TAG, "onAnimationComplete");
                }
            });
        }
    }
    
    public boolean isVisible() {
        return isVisible;
    }
}
