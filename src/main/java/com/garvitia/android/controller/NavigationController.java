/*
 * Keeps a stack of ViewControllers inside one ActionFrameLayout, which is added over the first
 * child of the activity's content view. Only the top controller's view is attached. The status
 * popup and loading overlay are separate layers added to that same parent, so they sit above the
 * stack. Popping the last controller, or closing a popup when the stack is empty, removes the root
 * layer and unregisters this instance from Garvitia. The activity's back presses, configuration
 * changes and activity results are passed through here to the controllers.
 */
package com.garvitia.android.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.garvitia.android.Garvitia;
import com.garvitia.android.R;
import com.garvitia.android.controller.listener.PopupViewListener;

import java.util.Stack;

public class NavigationController {

    private Activity mActivity;
    /**
     * Not cleared when the stack becomes empty, so it can still point at the last controller that
     * was popped.
     */
    private ViewController mTopViewController;
    private Stack<ViewController> mStack;
    private ActionFrameLayout mActionRootView;
    private ActionFrameLayout mStatusPopupView;
    private StatusPopupViewController mStatusPopupViewController;
    private ActionFrameLayout mLoadingView;

    public NavigationController(Activity aActivity) {
        super();

        mActivity = aActivity;
        mStack = new Stack<ViewController>();

        init();
    }

    private void init() {
        mActionRootView = new ActionFrameLayout(mActivity);
        mActionRootView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // Needs the activity's content view already set, with a ViewGroup as its first child;
        // otherwise the cast or getChildAt fails.
        ViewGroup rootView = (ViewGroup) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
        rootView.addView(mActionRootView);
    }

    /**
     * The old top is detached and gets onPutBehind before the new controller is pushed. The new
     * controller gets its navigation reference before its view is added and before onPush and
     * onPutFront run, so those hooks can already use it.
     */
    public void pushViewController(ViewController aViewController) {

        if (mTopViewController != null) {
            mActionRootView.removeView(mTopViewController.getView());

            mTopViewController.onPutBehind();
        }

        mStack.push(aViewController);
        aViewController.setNavigationController(this);
        mTopViewController = aViewController;

        mActionRootView.addView(aViewController.getView());

        aViewController.onPush();
        aViewController.onPutFront();
    }

    public void popViewController() {
        // Popping an empty stack dismisses the navigation instead of throwing.
        if (mStack.empty()) {
            dismissView();
            return;
        }

        ViewController viewController = mStack.pop();
        mActionRootView.removeView(viewController.getView());

        viewController.onPop();

        if (mStack.empty()) {
            dismissView();
        } else {
            ViewController topViewController = mStack.peek();
            topViewController.onPutFront();

            mTopViewController = topViewController;

            mActionRootView.addView(topViewController.getView());
        }

        // The reference is cleared only after onPop, so onPop can still use the navigation.
        viewController.setNavigationController(null);
    }

    /**
     * Returns false while a popup is already showing. In that case the new message and its
     * callback are dropped, although the loading overlay has still been closed.
     */
    public boolean showStatusPopup(String aPopupMessage, PopupViewListener aOnCloseCallback) {
        closeLoading();

        if (mStatusPopupView != null) {
            return false;
        }
        mStatusPopupView = new ActionFrameLayout(mActivity, null);
        mStatusPopupView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        mStatusPopupViewController = new StatusPopupViewController(mActivity);
        mStatusPopupViewController.setPopupMessage(aPopupMessage);
        mStatusPopupViewController.setCallback(aOnCloseCallback);
        // The popup controller is not on the stack. It holds this navigation so it can reach it
        // while it is shown.
        mStatusPopupViewController.setNavigationController(this);
        mStatusPopupViewController.init();

        mStatusPopupView.addView(mStatusPopupViewController.getView());

        ViewGroup rootView = (ViewGroup) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
        rootView.addView(mStatusPopupView);

        return true;
    }

    public void closeStatusPopup() {
        if (mStatusPopupView != null) {
            ViewGroup rootView = (ViewGroup) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
            rootView.removeView(mStatusPopupView);

            // The callback runs after the popup is removed but before mStatusPopupView is cleared.
            // So a popup shown from inside the callback is refused with false.
            if (mStatusPopupViewController.getCallback() != null) {
                mStatusPopupViewController.getCallback().onCallback();
            }

            mStatusPopupView = null;
            mStatusPopupViewController = null;

            // When a popup was the only thing left, closing it also ends the navigation.
            if (mStack.empty()) {
                dismissView();
            }
        }
    }

    /**
     * Calling this again while the overlay exists does nothing, so only one overlay is ever added.
     */
    public void showLoading() {
        if (mLoadingView == null) {
            mLoadingView = new ActionFrameLayout(mActivity, null);
            mLoadingView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

            FrameLayout loadingView = (FrameLayout) LayoutInflater.from(mActivity).inflate(R.layout.loading_layout, null);
            mLoadingView.addView(loadingView);

            ViewGroup rootView = (ViewGroup) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
            rootView.addView(mLoadingView);
        }
    }

    public void closeLoading() {
        if (mLoadingView != null) {
            ViewGroup rootView = (ViewGroup) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
            rootView.removeView(mLoadingView);

            mLoadingView = null;
        }
    }

    /**
     * Removes only the root layer. The stack, any popup and any loading overlay are left as they
     * are.
     */
    public void dismissView() {
        ViewGroup rootView = (ViewGroup) ((ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
        rootView.removeView(mActionRootView);

        Garvitia.getInstance(mActivity).removeNavigationController(this);
    }

    public boolean onBackPressed() {
        // While loading, back is swallowed without effect. If a popup is showing, back closes it.
        // Otherwise the top controller decides.
        if (mLoadingView != null) {
            return true;
        }
        if (mStatusPopupView != null) {
            closeStatusPopup();

            if (mStack.empty()) {
                dismissView();
            }

            return true;
        }
        if (mTopViewController != null) {
            return mTopViewController.onBackPressed();
        } else {
            return true;
        }
    }

    public void onConfigurationChanged(Configuration aNewConfig) {
        // Every stacked controller is told, not just the top one, so hidden screens are updated
        // too before they come back.
        for (ViewController viewController : mStack) {
            viewController.onConfigurationChanged(aNewConfig);
        }
    }

    public void onActivityResult(int aRequestCode, int aResultCode, Intent aIntent) {
        if (mTopViewController != null) {
            mTopViewController.onActivityResult(aRequestCode, aResultCode, aIntent);
        }
    }
}
