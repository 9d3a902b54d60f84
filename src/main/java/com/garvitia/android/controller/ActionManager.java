/*
 * Shows a draggable floating bubble over an activity, with a group of four action buttons and a
 * bottom-centre trash target. init() must run first: it adds a full-screen overlay to the
 * activity's own layout root and puts the bubble, its buttons and the trash inside it. Touch
 * events on the bubble drive the rest: a tap opens or closes the action group, a drag moves the
 * bubble within the screen and shows the trash, and a release either hides the bubble (dropped on
 * the trash) or animates it to the nearest left or right wall. The wall side found by goToWall()
 * decides which way the group opens.
 */
package com.garvitia.android.controller;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.garvitia.android.Garvitia;
import com.garvitia.android.R;
import com.garvitia.android.common.ILog;
import com.garvitia.android.common.Util;

public class ActionManager implements View.OnTouchListener
{		
	private final String TAG = "Indo.ActionManager";
	
	private Activity mActivity;
	private ViewGroup mRootView;
	
	private ActionFrameLayout mActionRootView;
	private ActionFrameLayout mActionLayoutView;
	
	private FrameLayout.LayoutParams mActionLayoutParams;
	private View mainAction;
	private ActionGroup mActionGroup;
	
	private ImageView trashAction;
	
	private int layoutOrientation;
	private boolean shouldStickToWall;
    private boolean listenForShake;
    /**
     * 1 when the bubble last snapped to the left wall (or after a reset), -1 when it snapped to
     * the right wall.
     */
    private int horizontalWallPos;
	/**
	 * 1 only when the snapped Y is exactly 0 (top edge), else -1.
	 */
	private int verticalWallPos;
	private boolean isActionVisible;

    public static final int VIBRATION_DURATION_IN_MS = 70;

    private MoveAnimator moveAnimator;
	/** The disappear animation of the last hide(), which a show() ends */
	private AnimatorSet mHideAnimator;
	/**
	 * Offset from the finger's raw position to the bubble's X at ACTION_DOWN, so a drag keeps the
	 * point the finger grabbed under the finger.
	 */
	float dX;
	float dY;
	/**
	 * Holds ACTION_DOWN or ACTION_MOVE for the current gesture; the release uses it to tell a tap
	 * from a drag.
	 */
	int lastAction;

    /**
     * Set while the trash magnetism animation has played, so it is not replayed on every move
     * event over the trash.
     */
    private boolean magnetismApplied;
    private boolean attachedToWindow;
	
	public ActionManager()
	{
		layoutOrientation = -1;
		// Cleared only when the bubble is dropped on the trash; the hide animation's end listener
		// sets it back.
		shouldStickToWall = true;
		listenForShake = true;
		horizontalWallPos = 1;
		verticalWallPos = 1;
		isActionVisible = false;
        magnetismApplied = false;
        attachedToWindow = true;
	}
	
	public void init(Activity aActivity)
	{		
		mActivity = aActivity;
		mActionRootView = new ActionFrameLayout(mActivity);
		mActionRootView.setClipChildren(false);
		mActionRootView.setClipToPadding(false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mActionRootView.setClipToOutline(false);
		}
		mActionRootView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// The first child of android.R.id.content is the activity's own layout root, and the
		// overlay is added to it so it covers the whole layout.
		mRootView = (ViewGroup)(((ViewGroup)mActivity.findViewById(android.R.id.content)).getChildAt(0));

		mRootView.addView(mActionRootView);
		mRootView.bringChildToFront(mActionRootView);
		// Clipping is off here and on the overlay so the scale animations on the bubble and trash
		// can draw past their parents' bounds.
		mRootView.setClipChildren(false);
		mRootView.setClipToPadding(false);
		if (mRootView.isHardwareAccelerated()) {
			ILog.d(TAG, "rootView is hardware accelerated");
		} else {
			ILog.d(TAG, "rootView is software accelerated");
		}

		trashAction = (ImageView)LayoutInflater.from(mActivity).inflate(R.layout.trash_layout, null);
		trashAction.setVisibility(View.GONE);
		FrameLayout.LayoutParams trashParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER);
		trashParams.height = (int) mActivity.getResources().getDimension(R.dimen.action_button_size);
		trashParams.width = (int) mActivity.getResources().getDimension(R.dimen.action_button_size);
		// The bottom margin equals one button size, so the trash sits one button height above the
		// bottom edge.
		trashParams.bottomMargin = (int) mActivity.getResources().getDimension(R.dimen.action_button_size);
		trashAction.setLayoutParams(trashParams);
		
		mActionLayoutView = (ActionFrameLayout)LayoutInflater.from(mActivity).inflate(R.layout.action_layout, null);
		mActionLayoutView.setClipChildren(false);
		mActionLayoutView.setClipToPadding(false);
		mActionLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// With 0 here, moveActionGroup() opens the group along the horizontal wall side only.
		layoutOrientation = 0;

        moveAnimator = new MoveAnimator();
		
		// The action layout must be attached before the findViewById calls below, since they
		// search the activity's view tree for the bubble and its buttons.
		mActionRootView.addView(mActionLayoutView);
		mActionRootView.addView(trashAction);

		mainAction = mActivity.findViewById(R.id.main_action);
		// Parked off-screen until show() moves it to the top-left corner.
		mainAction.setX(-200f);
		mainAction.setY(-200f);
		
		ImageButton actionBind = (ImageButton) mActivity.findViewById(R.id.action_bind);
		actionBind.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Garvitia.getInstance(mActivity).bindAccount(mActivity);
			}
		});
		
		ImageButton actionProfile = (ImageButton) mActivity.findViewById(R.id.action_profile);
		actionProfile.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Garvitia.getInstance(mActivity).openProfile(mActivity);
			}
		});
		
		ImageButton actionEvent = (ImageButton) mActivity.findViewById(R.id.action_event);
		actionEvent.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Garvitia.getInstance(mActivity).openEvent(mActivity);
			}
		});
		
		ImageButton actionCS = (ImageButton) mActivity.findViewById(R.id.action_cs);
		actionCS.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Garvitia.getInstance(mActivity).openCS(mActivity);
			}
		});

		mainAction.setOnTouchListener(this);
		mActionGroup = new ActionGroup(mainAction);
		mActionGroup.add(actionBind);
		mActionGroup.add(actionProfile);
		mActionGroup.add(actionEvent);
		mActionGroup.add(actionCS);
		
		mActionRootView.addView(new View(mActivity));
	}
	
	public void show()
	{
		ILog.d(TAG, "show clicked");
		if(!mainAction.isInEditMode())
		{
			ILog.d(TAG, "edit");
			// A hide still fading out ends now, so its end listener cannot hide this show
			if (mHideAnimator != null) {
				mHideAnimator.cancel();
			}
			mainAction.setX(0);
			mainAction.setY(0);
			AnimatorSet animator = (AnimatorSet) AnimatorInflater.loadAnimator(mActivity, R.animator.action_appear);
			animator.setTarget(mainAction);
			animator.start();
			mainAction.setVisibility(View.VISIBLE);
			isActionVisible = true;
			
			// Brought to the front again so views added to the root after init() do not cover the
			// bubble.
			mRootView.bringChildToFront(mActionRootView);
			mRootView.requestLayout();
			mRootView.invalidate();
		}
	}
	
	public void hide()
	{
		ILog.d(TAG, "hide clicked");
		// The bubble is not hidden while its action group is open.
		if(!mainAction.isInEditMode() && !mActionGroup.isVisible())
		{
			ILog.d(TAG, "edit");
			AnimatorSet animator = (AnimatorSet) AnimatorInflater.loadAnimator(mActivity, R.animator.action_disappear);
			mHideAnimator = animator;
			animator.setTarget(mainAction);
			animator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animation) {

				}

				@Override
				public void onAnimationEnd(Animator animation) {
					// Resets position and wall flags so the next show() starts at the top-left
					// with wall snapping on again.
					mainAction.setVisibility(View.GONE);
					mainAction.setX(0);
					mainAction.setY(0);
					mainAction.invalidate();
					horizontalWallPos = 1;
					verticalWallPos = 1;
					shouldStickToWall = true;
				}

				@Override
				public void onAnimationCancel(Animator animation) {

				}

				@Override
				public void onAnimationRepeat(Animator animation) {

				}
			});
			animator.start();
			// Set at once, not when the animation ends, so isVisible() reports false during the
			// fade-out.
			isActionVisible = false;
		}
	}
	
	public boolean isVisible()
	{
		return isActionVisible;
	}
	
	public boolean onBackPressed()
	{
		ILog.d(TAG, "onBackPressed");
		// Back is consumed only when the bubble is shown and its group is open; moveActionGroup()
		// then closes the group.
		if(isActionVisible)
		{
			if (mActionGroup.isVisible())
			{
				moveActionGroup(mainAction.getX(), mainAction.getY());
				ILog.d(TAG, "onBackPressed isVisible");
				return true;
			}
		}
		
		ILog.d(TAG, "onBackPressed do nothing");
		return false;
	}
	
	public void onConfigurationChanged(Configuration aNewConfig)
	{
		// The new configuration gives the screen size in dp, so it is converted to pixels before
		// snapping the bubble to a wall.
		goToWall(Util.dpToPx(mActivity, aNewConfig.screenWidthDp), Util.dpToPx(mActivity, aNewConfig.screenHeightDp));
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		DisplayMetrics metrics = mActivity.getResources().getDisplayMetrics();
		float screenWidth = metrics.widthPixels;
		float screenHeight = metrics.heightPixels;
		if (mActionRootView.isHardwareAccelerated()) {
			ILog.d(TAG, "mActionRootView is hardware accelerated");
		} else {
			ILog.d(TAG, "mActionRootView is software accelerated");
		}
		if (mainAction.isHardwareAccelerated()) {
			ILog.d(TAG, "mainAction is hardware accelerated");
		} else {
			ILog.d(TAG, "mainAction is software accelerated");
		}
		
		switch(event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				playAnimationClickDown();
				// Stopping the wall animation keeps it from fighting the drag that may start now.
				moveAnimator.stop();
                // While the group is open, lastAction is left as the DOWN of the tap that opened
                // it, so the next release is again a tap and closes the group.
                if (!mActionGroup.isVisible()) {
					lastAction = MotionEvent.ACTION_DOWN;
					dX = view.getX() - event.getRawX();
					dY = view.getY() - event.getRawY();
				}
			break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				playAnimationClickUp();
				// Runs before goToWall() below: a drop on the trash clears shouldStickToWall, so
				// the bubble is not sent to a wall while it disappears.
				notifyMainActionRelease();
				// A release with no real movement counts as a tap and toggles the action group. A
				// release or cancel after a drag snaps the bubble to a wall; a cancel is no tap.
				if(lastAction == MotionEvent.ACTION_DOWN && event.getActionMasked() == MotionEvent.ACTION_UP)
				{
					moveActionGroup(view.getX(), view.getY());
				}
				else if (lastAction == MotionEvent.ACTION_MOVE){
                    goToWall(screenWidth, screenHeight);
				}

			break;
			case MotionEvent.ACTION_MOVE:
				if (!mActionGroup.isVisible()) {
					float x = event.getRawX() + dX;
					float y = event.getRawY() + dY;
					float actionButtonSize = mActivity.getResources().getDimension(R.dimen.action_button_size);
					// Keeps the whole bubble on screen: X stays in [0, width - button size], Y in
					// [0, height - 1.3 × button size]; for example with a 1920 px height and a 150
					// px button, Y is capped at 1725.
					if(x > (screenWidth - actionButtonSize))
					{
						x = screenWidth - actionButtonSize;
					}
					else if(x < 0)
					{
						x = 0;
					}
					if(y > (screenHeight - actionButtonSize * 1.3f))
					{
						y = screenHeight - actionButtonSize * 1.3f;
					}
					else if(y < 0)
					{
						y = 0;
					}

					// Rounded positions are compared so sub-pixel finger jitter does not turn a
					// tap into a move.
					if (Math.round(view.getX()) != Math.round(x) || Math.round(view.getY()) != Math.round(y)) {
						lastAction = MotionEvent.ACTION_MOVE;
						view.setX(x);
						view.setY(y);
						view.invalidate();
						notifyMainActionPositionChanged();
					}
				}
				break;
			default:
				// Other actions are not used. Returning false here leaves the drag state as it was.
				return false;
		}

		// Every handled event keeps the overlay on top and asks for a fresh layout and draw.
		mRootView.bringChildToFront(mActionRootView);
		mActionRootView.requestLayout();
		mActionRootView.invalidate();
		return true;
	}

    /**
     * Picks the nearer side wall by the bubble's X against the screen middle and animates there,
     * keeping Y unless it is below the bottom limit. Example: width 1080, bubble X 600, width 150:
     * middle 540, so it goes to X 930 and horizontalWallPos becomes -1. Does nothing after a drop
     * on the trash.
     */
    private void goToWall(float screenWidth, float screenHeight) {
        if(shouldStickToWall)
        {
            float middle = screenWidth / 2;

            float nearestXWall = 0;
            if(mainAction.getX() >= middle)
            {
                nearestXWall = screenWidth - mainAction.getWidth();
            }

			float actionButtonSize = mActivity.getResources().getDimension(R.dimen.action_button_size);
			if (nearestXWall == 0) {
				horizontalWallPos = 1;
			} else {
				horizontalWallPos = -1;
			}

            float nearestYWall = mainAction.getY();
            // Check for Y wall points in case flying bubble hidden (at the bottom of the screen)
            if(nearestYWall > (screenHeight - actionButtonSize))
            {
                nearestYWall = screenHeight - actionButtonSize;
            }
			if (nearestYWall == 0) {
				verticalWallPos = 1;
			} else {
				verticalWallPos = -1;
			}

            ILog.d(TAG, "GOTOWALL. X: " + mainAction.getX() + ", Y: " + mainAction.getY() + ", w: " + screenWidth + ", h: " + screenHeight + ", m: " + middle + ", nX: " + nearestXWall + ", nY: " + nearestYWall);

            moveAnimator.start(
                    mainAction,
                    nearestXWall,
                    nearestYWall);

            // An open group is closed toward the bubble's new spot.
            if(mActionGroup.isVisible())
                mActionGroup.hideActions(nearestXWall, nearestYWall);
        }
    }
	
	/**
	 * Toggles the action group at the given bubble position; when opening, the wall fields tell it
	 * which way to spread.
	 */
	private void moveActionGroup(float newX, float newY)
	{
		if(mActionGroup.isVisible())
		{
			mActionGroup.hideActions(newX, newY);
		}
		else
		{
			if(layoutOrientation == 0)
			{
				mActionGroup.displayActions(newX, newY, horizontalWallPos, 0);
			}
			else if(layoutOrientation == Configuration.ORIENTATION_PORTRAIT)
			{
				mActionGroup.displayActions(newX, newY, 0, verticalWallPos);
			}
			else
			{
				mActionGroup.displayActions(newX, newY, horizontalWallPos, verticalWallPos);
			}
		}
	}
	
	// ANIMATION
	private void playAnimation()
	{
		if(!mainAction.isInEditMode())
		{
			AnimatorSet animator = (AnimatorSet) AnimatorInflater.loadAnimator(mActivity, R.animator.action_appear);
			animator.setTarget(mainAction);
			animator.start();
		}
	}
	
	private void playAnimationClickDown()
	{
		if(!mainAction.isInEditMode())
		{
			AnimatorSet animator = (AnimatorSet) AnimatorInflater.loadAnimator(mActivity, R.animator.action_down_click);
			animator.setTarget(mainAction);
			animator.start();
		}
	}
	
	private void playAnimationClickUp()
	{
		if(!mainAction.isInEditMode())
		{
			AnimatorSet animator = (AnimatorSet) AnimatorInflater.loadAnimator(mActivity, R.animator.action_up_click);
			animator.setTarget(mainAction);
			animator.start();
		}
	}
	private void playAnimation(View view, int animationResourceId)
	{
		if(!view.isInEditMode())
		{
			AnimatorSet animator = (AnimatorSet) AnimatorInflater.loadAnimator(mActivity, animationResourceId);
			animator.setTarget(view);
			animator.start();
		}
	}
	
	void applyMagnetismToTrash() {
		if (!magnetismApplied) {
			magnetismApplied = true;
			playAnimation(trashAction, R.animator.trash_appear_magnetism);
		}
	}
	
	void vibrate() {
	}
	
	void releaseMagnetismFromTrash() {
		if (magnetismApplied) {
			magnetismApplied = false;
			playAnimation(trashAction, R.animator.trash_hide_magnetism);
		}
	}
	
	/**
	 * Animates only when the visibility actually changes, but always applies the new value.
	 */
	void setTrashActionVisibility(int visibility) {
		if (attachedToWindow) {
			if (visibility != trashAction.getVisibility()) {
				if (visibility == View.VISIBLE) {
					playAnimation(trashAction, R.animator.trash_appear);
				} else {
					playAnimation(trashAction, R.animator.trash_hide);
				}
			}
		}
		trashAction.setVisibility(visibility);
	}
	
	public void notifyMainActionPositionChanged() {
		if (trashAction != null) {

			setTrashActionVisibility(View.VISIBLE);

			// While the bubble is over the trash it is pulled to the trash centre on each move, so
			// the finger's own position is overridden.
			if (checkIfMainActionIsOverTrash()) {
				applyMagnetismToTrash();
				vibrate();
				applyTrashMagnetismToMainAction();
			} else {
				releaseMagnetismFromTrash();
			}
		}
	}

	private void applyTrashMagnetismToMainAction() {
		// Centres the bubble on the trash using the trash's layout position and measured size.
		int trashCenterX = trashAction.getLeft() + trashAction.getMeasuredWidth() / 2;
		int trashCenterY = trashAction.getTop() + trashAction.getMeasuredHeight() / 2;
		int x = trashCenterX - mainAction.getMeasuredWidth() / 2;
		int y = trashCenterY - mainAction.getMeasuredHeight() / 2;
		mainAction.setX(x);
		mainAction.setY(y);
		mainAction.invalidate();
	}

	/**
	 * The trash box is widened by half its size on each side and the bubble must lie fully inside.
	 * Example: trash left 465 and width 150 give [390, 690], so a 150 px bubble fits with its left
	 * edge between 390 and 540.
	 */
	private boolean checkIfMainActionIsOverTrash() {
		if (trashAction.getVisibility() == View.VISIBLE) {

			int trashWidth = trashAction.getMeasuredWidth();
			int trashHeight = trashAction.getMeasuredHeight();
			int trashLeft = trashAction.getLeft() - trashWidth / 2;
			int trashRight = trashAction.getLeft() + trashWidth + trashWidth / 2;
			int trashTop = trashAction.getTop() - trashHeight / 2;
			int trashBottom = trashAction.getTop() + trashHeight + trashHeight / 2;

			int bubbleWidth = mainAction.getMeasuredWidth();
			int bubbleHeight = mainAction.getMeasuredHeight();
			float bubbleLeft = mainAction.getX();
			float bubbleRight = bubbleLeft + bubbleWidth;
			float bubbleTop = mainAction.getY();
			float bubbleBottom = bubbleTop + bubbleHeight;

			return bubbleLeft >= trashLeft && bubbleRight <= trashRight && bubbleTop >= trashTop && bubbleBottom <= trashBottom;
		}
		return false;
	}

	/**
	 * Called on every release or cancel: a drop on the trash hides the bubble, and the trash is
	 * hidden either way.
	 */
	public void notifyMainActionRelease() {
		if (trashAction != null) {
			if (checkIfMainActionIsOverTrash()) {
				shouldStickToWall = false;
				hide();
			}
			setTrashActionVisibility(View.GONE);
		}
	}

	public void onDestroy() {
		// Looks up the same layout root used in init() to detach the overlay.
		ViewGroup rootView = (ViewGroup)(((ViewGroup)mActivity.findViewById(android.R.id.content)).getChildAt(0));
		rootView.removeView(mActionRootView);
	}

}
