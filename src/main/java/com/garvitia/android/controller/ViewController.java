/*
 * Base type for screens managed by a NavigationController. A subclass builds mView in init, and
 * the navigation controller is attached through a setter, which back presses and popups depend on.
 * Lifecycle hooks do nothing by default, so subclasses override only the ones they need.
 */
package com.garvitia.android.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

public abstract class ViewController {

    protected Activity mActivity;
    protected ViewGroup mView;
    protected NavigationController mNavigation;
    
    public ViewController(Activity aActivity) {
        mActivity = aActivity;
    }
    
    public abstract void init();
    
    public ViewGroup getView() {
        return mView;
    }
    
    public void setNavigationController(NavigationController aNavigation) {
        mNavigation = aNavigation;
    }
    
    public NavigationController getNavigationController() {
        return mNavigation;
    }
    
    public void onPutBehind() {
        // Do nothing
    }
    
    public void onPutFront() {
        // Do nothing
    }
    
    public void onPush() {
        // Do nothing
    }
    
    public void onPop() {
        // Do nothing
    }
    
    public void onConfigurationChanged(Configuration aNewConfig) {
        // Do nothing
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Do nothing
    }
    
    /**
     * By default a back press pops this screen and reports it as handled; this needs a navigation
     * controller to be set.
     */
    public boolean onBackPressed() {
        mNavigation.popViewController();
        return true;
    }
    
    public void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)mActivity.getSystemService(Context.INPUT_METHOD_SERVICE); 
        // Uses a null token when no view has focus, which avoids calling getWindowToken on a null
        // view; HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED open.
        inputManager.hideSoftInputFromWindow((null == mActivity.getCurrentFocus()) ? null : mActivity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);         
    }
}
