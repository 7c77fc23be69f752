/*
 * Adds a small wobbling iPhone image as an overlay on an Activity's content and opens the H5
 * dialog when it is tapped. initIconView builds a FrameLayout holding the image, starts an
 * endlessly reversing rotation and attaches the layout with the given margins. Visibility follows
 * the same referrer rule as IphoneDialogWeb.canShow. A tap checks the network and the 20-second
 * interval, and shows a toast if either check fails.
 */
package com.ml.wzsdk.iphone;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.ml.wzsdk.WZManager;

public class IphoneIconView {
    private static FrameLayout icon;
    private static ImageView iconView;
    private static Activity mActivity;

    public static void initIconView(Activity activity, int marginLeft, int marginTop, int marginRight, int marginBottom) {
        mActivity = activity;

        iconView = new ImageView(mActivity);
        // If no "iphone" drawable exists, getIdentifier returns 0 and the image stays empty.
        iconView.setImageResource(getDrawableId(mActivity, "iphone"));

        AnimationSet animationSet = new AnimationSet(true);
        // Turns from 0 to 5 degrees about the centre in 100 ms and then back, with no end, which
        // makes the icon shake.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 5,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(100);
        rotateAnimation.setRepeatMode(Animation.REVERSE);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        animationSet.addAnimation(rotateAnimation);

        icon = new FrameLayout(mActivity);
        icon.addView(iconView);
        icon.startAnimation(animationSet);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (WZManager.isConnect(mActivity)) {
                    // diffTime is checked here as well so the user gets a toast; without it
                    // showWeb would just return with no message.
                    if (IphoneDialogWeb.diffTime(mActivity)) {
                        IphoneDialogWeb.showWeb(mActivity);
                    } else {
                        Toast.makeText(mActivity, "Wait a moment.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mActivity, "Check network connection.", Toast.LENGTH_LONG).show();
                }
            }
        });

        // A fixed 200 by 200 pixel box.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(200, 200);
        layoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);

        // Runs before the view is attached. The method is public, so callers can run it again
        // later to re-check the referrer.
        IphoneIconView.setVisibility(mActivity);

        mActivity.addContentView(icon, layoutParams);

    }

    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static void setVisibility(Context context) {
        // Does nothing before initIconView has created the icon.
        if (icon == null) {
            return;
        }
        String referrer = WZManager.getReferrer(context);
        if (referrer == null) {
            icon.setVisibility(View.GONE);
        } else {
            if (referrer.contains("organic")) {
                icon.setVisibility(View.GONE);
            } else {
                icon.setVisibility(View.VISIBLE);
            }
        }
    }

}
