/*
 * Shows the splash layout, loads its background and logo images by name, and plays one transition
 * animation on the root view. When the animation ends, the devices page opens, in the tablet or
 * mobile activity chosen from the display size, with the page taken from EXTRA_START_PAGE, and the
 * splash finishes. Pausing finishes the splash at once. If the animation end still arrives
 * afterwards, isFinishing is true and nothing opens.
 */
package com.fennolor.central.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.fennolor.central.R;
import com.fennolor.central.tablet.BasicTabletActivity;
import com.fennolor.lib.utility.CtUtilityGraphics;
import com.fennolor.lib.utility.CtUtilitySystemCheck;
import com.fennolor.lib.utility.CtUtilityView;

public class SplashScreenActivity extends Activity {

    /** The devices page to open, as a feature mask (128: the battery page); none if absent. */
    public static final String EXTRA_START_PAGE = "com.fennolor.central.EXTRA_START_PAGE";

    /**
     * Both fields are set in startAnimating and read again in onDestroy to stop and reset the
     * animation.
     */
    private Animation mAnimation;
    private View mView;
    
    // -------------------------------------------------------------------------
    //
    // region Activity Implementation
    //
    // -------------------------------------------------------------------------
    

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        
        ImageView splashImage = (ImageView) findViewById(R.id.splashImage);
        ImageView logoImage = (ImageView) findViewById(R.id.logoImage);
        CtUtilityGraphics.setImageViewImage("splash_bg", splashImage.getContext(), splashImage, null);
        CtUtilityGraphics.setImageViewImage("splash_logo", splashImage.getContext(), logoImage, null);

        startAnimating();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // The animation is cleared and reset before references under the root are unbound.
        mView.clearAnimation();
        mView.setAnimation(null);
        mAnimation.reset();

        CtUtilityView.unbindReferences(findViewById(R.id.layout_root));
    }

    @Override
    public void onPause() {
        super.onPause();
        finish();
    }


    // -------------------------------------------------------------------------
    //
    // region Private Methods
    //
    // -------------------------------------------------------------------------
    

    private void startAnimating() {
        mView = findViewById(R.id.layout_root);
        mAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.splash_screen_transition);
        
        mAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                mView.setVisibility(View.INVISIBLE);
                // Dropping the listener keeps this end handler from running a second time.
                mAnimation.setAnimationListener(null);
            
                if (!isFinishing()) {
                    // The default -1 is passed on unchanged when the intent carries no start page.
                    int startPage = getIntent().getIntExtra(EXTRA_START_PAGE, -1);
                    // The display metrics decide between the tablet and mobile devices page.
                    if (CtUtilitySystemCheck.isTabletDimension(getResources().getDisplayMetrics())) {
                        BasicTabletActivity.showDevicesPage(SplashScreenActivity.this, startPage);
                    } else {
                        BasicMobileActivity.showDevicesPage(SplashScreenActivity.this, startPage);
                    }
                    finish();
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });

        mView.startAnimation(mAnimation);
    }

}
