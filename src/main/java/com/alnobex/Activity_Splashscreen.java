/*
 * Splash screen: onStart sets up App's settings and folders, then slides the logo in over 800 ms.
 * When the animation ends, it calls Utils.Wait(1000) and opens either new-scale setup or the main
 * scale screen, depending on whether a scale is stored.
 */
package com.alnobex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.syntweb.communication.Utils;
import com.tcp_develop.R;

public class Activity_Splashscreen extends Activity
{
  private ImageView imgLogo = null;

  /**
   * onAnimationEnd is the only hook that does anything, and it is what moves on from the splash.
   */
  Animation.AnimationListener _animationListener = new Animation.AnimationListener() {
	
	@Override
	public void onAnimationStart(Animation animation) {
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {
	}
	
	@Override
	public void onAnimationEnd(Animation animation) {
		imgLogo.setVisibility(View.VISIBLE);
		Utils.Wait(1000);
		Start_MainScreen();
	}
  };
  
  
  private void InitializeDesigner() {
	  imgLogo = (ImageView)findViewById(R.id.imgLogo_splashscreen);
  }
  
  private void Start_MainScreen() {
	    Intent _intent = null;
	    
	    // Reads App.Settings, which onStart sets through InitApp before the animation starts.
	    if (App.Settings.isScaleEmpty())
	    	_intent = new Intent(this, Activity_NewScale.class);
	    else
	    	_intent = new Intent(this, Activity_ScaleMain.class);
	    
	    // With CLEAR_TOP and finish(), the splash does not stay behind the next screen.
	    _intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    startActivity(_intent);
	    
	    finish();
	  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splashscreen);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  // Per tenere lo schermo sempre attivo e non farlo addormentare
    
    InitializeDesigner();
  }

  @Override
  protected void onStart()
  {
	super.onStart();
	
	// InitApp must come first so Settings is set before anything reads it; UpdateApp then creates
	// folders and moves old files.
	App.InitApp(getApplicationContext());
	App.UpdateApp(getApplicationContext());
	
	Animation _anim = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.slide_in_left);
	_anim.setAnimationListener(_animationListener);
	_anim.setDuration(800);
	imgLogo.startAnimation(_anim);
  }
}
