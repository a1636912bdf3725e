/*
 * Inflates the home layout and, once the activity exists, plays a one-second animation on the logo
 * view that slides it up 600 pixels into place while fading it in. The update callback is
 * implemented with no action.
 */
package com.solrilia.mantelematics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

import androidx.fragment.app.Fragment;

import com.solrilia.mantelematics.Interface.UpdateListener;

public class HomeFragment extends Fragment implements UpdateListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
        return inflater.inflate(R.layout.fragment_home, container, false);
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final View view = getView().findViewById(R.id.logo_man);
        // The y offset goes from 600 to 0 in absolute pixels, so the logo starts below its place
        // and rises into it.
        Animation slideUp = new TranslateAnimation(
                Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0,
                Animation.ABSOLUTE, 600, Animation.ABSOLUTE, 0);
        slideUp.setDuration(1000);
        // Reverse mode has an effect only when a repeat count is set; none is set, so the
        // animation plays once.
        slideUp.setRepeatMode(Animation.REVERSE);
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(slideUp);

        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setDuration(1000);


        set.addAnimation(fadeIn);
        view.startAnimation(set);


    }

    @Override
    public void onUpdate() {
    }
}
