/*
 * Adds a rocking 200x200-pixel icon to an activity, with WZManager's shared balance text centred
 * on top of it. A tap opens BalanceDialog when the stored balance is 60 or more. Otherwise it
 * opens DialogWeb if its 20-second gate allows, or shows a toast; when offline it shows a network
 * toast. The icon is visible under the same referrer rule as DialogWeb.canShow. Each call adds a
 * new icon and points the static fields at it.
 */
package com.ml.wzsdk;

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

public class IconView {

    private static FrameLayout icon;
    private static ImageView iconView;
    private static Activity mActivity;

    public static void initIconView(Activity activity, int marginLeft, int marginTop, int marginRight, int marginBottom) {

        mActivity = activity;

        iconView = new ImageView(mActivity);
        // getDrawableId returns 0 if the drawable is missing, and the image is then left empty.
        iconView.setImageResource(getDrawableId(mActivity, "ic_withdraw"));

        AnimationSet animationSet = new AnimationSet(true);
        // The rotation pivots on the icon's centre. With a 1000 ms duration, REVERSE mode and
        // INFINITE repeats, it swings 0→45→0 degrees every two seconds.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 45,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(1000);
        rotateAnimation.setRepeatMode(Animation.REVERSE);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        animationSet.addAnimation(rotateAnimation);

        icon = new FrameLayout(mActivity);

        FrameLayout.LayoutParams iconTextParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        iconTextParam.gravity = Gravity.CENTER;

        icon.addView(iconView);
        // textView is one shared instance. A view can have only one parent, so it is detached from
        // any earlier icon before being added here.
        if (WZManager.textView != null) {
            if (WZManager.textView.getParent() != null) {
                ((ViewGroup) WZManager.textView.getParent()).removeView(WZManager.textView);
            }
            icon.addView(WZManager.textView, iconTextParam);
        }
        icon.startAnimation(animationSet);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (WZManager.isConnect(mActivity)) {
                    String total = WZManager.getTotalBalance();
                    // The stored balance string is parsed as a float, and the default "0" gives 0.
                    // "60" opens the balance dialog, while "59.99" falls through to the web
                    // dialog.
                    if (Float.valueOf(total) >= 60) {
                        BalanceDialog.showWeb(mActivity);
                    } else {
                        // Checking the gate here lets the user see a toast; showWeb would
                        // otherwise return without any feedback.
                        if (DialogWeb.diffTime(mActivity)) {
                            DialogWeb.showWeb(mActivity);
                        } else {
                            Toast.makeText(mActivity, "Wait a moment.", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(mActivity, "Check network connection.", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Size and margins are in raw pixels, not dp.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(200, 200);
        layoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
        // Visibility is set before the view is attached, so an icon with an organic referrer never
        // appears, even briefly.
        setVisibility(mActivity);

        mActivity.addContentView(icon, layoutParams);
    }

    /**
     * refer의 경우에만 보이는 ui.
     */
    public static void setVisibility(Context context) {

        // Does nothing before initIconView. Call it again after the referrer changes to update the
        // icon.
        if (icon == null) {
            return;
        }

        String referrer = WZManager.getReferrer(context);
        // This matches DialogWeb.canShow: a missing referrer or one containing "organic" hides the
        // icon.
        if (referrer == null || referrer.contains("organic")) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setVisibility(View.VISIBLE);
        }
    }


    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

}
