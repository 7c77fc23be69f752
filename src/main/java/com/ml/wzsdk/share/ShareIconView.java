/*
 * Adds a floating, constantly rocking share button to an activity's content view, wrapping
 * WZManager's shared text view when one exists, and opens ShareDialogWeb when the button is
 * tapped. Visibility follows the same referrer rule as ShareDialogWeb: the button is hidden when
 * no referrer is stored or the referrer contains "organic". The button, its image and the activity
 * are static, so setVisibility acts on the button from the latest initIconView call.
 */
package com.ml.wzsdk.share;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.ml.wzsdk.WZManager;

public class ShareIconView {

    /**
     * Null until initIconView runs, which makes setVisibility do nothing before then.
     */
    private static FrameLayout icon;
    private static ImageView iconView;
    private static Activity mActivity;
    public static void initIconView(Activity activity, int left, int top, int right, int bottom) {
        mActivity = activity;
        iconView = new ImageView(mActivity);
        iconView.setImageResource(getDrawableId(mActivity, "share"));
        AnimationSet animationSet = new AnimationSet(true);
        // Rotates from 0 to 5 degrees about the view's centre and reverses after each 100 ms run,
        // forever, so the button rocks back and forth.
        Animation rotateAnimation = new RotateAnimation(0,5,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(100);
        rotateAnimation.setRepeatMode(Animation.REVERSE);//来回摆动
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        animationSet.addAnimation(rotateAnimation);

        icon = new FrameLayout(mActivity);
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER;
        
        icon.addView(iconView);
        // The text view moves over from the button of an earlier initIconView, if any.
        if (WZManager.textShareView != null){
            // A view can have only one parent, so the text view is detached from its old container
            // before being added here.
            if (WZManager.textShareView.getParent() != null)
                ((ViewGroup) WZManager.textShareView.getParent()).removeView(WZManager.textShareView);
            icon.addView(WZManager.textShareView, textParams);
        }
        
        icon.startAnimation(animationSet);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (WZManager.isConnect(mActivity)){
                    // The 20-second gap is checked here too so the user gets a toast. showWeb
                    // checks it again along with the referrer, so a tap can still show nothing.
                    if (ShareDialogWeb.diffTime(mActivity)){
                        ShareDialogWeb.showWeb(mActivity);
                    }else {
                        Toast.makeText(mActivity, "Wait a moment.", Toast.LENGTH_SHORT).show();
                    }
                }else {
                    Toast.makeText(mActivity, "Check network connection.", Toast.LENGTH_LONG).show();
                }
            }
        });
        // The button has a fixed size of 200 by 200 pixels, and the margins position it within the
        // content area.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(200, 200);
        params.setMargins(left, top, right, bottom);
        // Visibility is set before the button is attached, so an install without a referrer never
        // sees it appear.
        setVisibility(mActivity);
        
        mActivity.addContentView(icon, params);
    }
    
    

    public static int getDrawableId(Context context, String name){
        // Returns 0 when no drawable of that name exists.
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static void setVisibility(Context context) {
        if (icon == null)
            return;
        String referrer = WZManager.getReferrer(context);
        if (referrer == null || referrer.contains("organic")) {
            icon.setVisibility(View.GONE);
        }else {
            icon.setVisibility(View.VISIBLE);
        }
    }
}
