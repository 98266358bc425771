/*
 * Screen shown when the mobile signal is lacking, offering a try-again control. Tapping the button
 * or the layout around it re-checks coverage through NetworkChecker. When coverage is sufficient
 * it opens Login, otherwise SplashScreen, and this screen finishes in both cases. A touch listener
 * swaps the layout background to show the pressed state, and the back key is refused.
 */
package com.torbetix.wptmobile.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.handlers.NetworkChecker;
import com.torbetix.wptmobile.logging.LogConfigurator;

import org.apache.log4j.Logger;

import yes.worldpaytotal.R;

public class NoInternetScreen extends BaseActivity
{
	/**
	 * Layout that wraps the try-again button; its background is switched to show the pressed state
	 * and it also accepts clicks.
	 */
	private RelativeLayout tryAgainLayout;
	private Button tryAgainButton;
	/*Logger declaration*/
	private Logger logger = null;
	
	/*TextView Object*/
	private TextView noInternetDetail = null;
	
	/**
	 * Opens the login screen when coverage is sufficient, otherwise the splash screen.
	 */
	private void showPermissionDeniedDialog()
	{
		// Finishing in both branches keeps this screen out of the back stack behind the next one.
		if (NetworkChecker.isCoverageSufficient()) {
			startActivity(new Intent(this, Login.class));
			finish();
		} else {
			
			 
			// Without coverage it goes back to SplashScreen rather than staying here.
			startActivity(new Intent(this, SplashScreen.class));
			finish();
		}
	}

	@Override
	void setupViews() 
	{
		enableCustomTitle();
		setContentView(R.layout.nointernet);
	}

	@Override
	void setupListeners() {
		// The logger is assigned here, and setupToolbar, setupLayout and setupBehavior log through
		// it, so this must run before them.
		logger = LogConfigurator.getLogger("NoInternetScreen=>");
		logger.info("ENTERING=> init()");
		ContextManager.setContext(this);
		ContextManager.pendingActivities.add(this);
		logger.info("EXITING=> init()");
	}

	@Override
	void setupData() 
	{
		initToolbarViews();
		//hide the Back and icon.
		torbetixIconLayout.setVisibility(View.GONE);
		icon.setVisibility(View.GONE);
		backButton.setVisibility(View.GONE);
		textLabel.setText(R.string.title_check_mob_signal);
		
		// Same 12dp-to-pixel rounding: density 3.0 gives 36.5, which truncates to 36.
		int pixels = (int) (12 * getResources().getDisplayMetrics().density + 0.5f);
		textLabel.setPadding(pixels, 0, 0, 0);
		
	}

	@Override
	void setupToolbar() 
	{
		logger.info("ENTERING=> createUI()");
				
		tryAgainLayout = (RelativeLayout) findViewById(R.id.try_again_layout);
		noInternetDetail = (TextView) findViewById(R.id.no_internet_detail);
		tryAgainButton = (Button) findViewById(R.id.try_again);
		
		logger.info("EXITING=> createUI()");

	}

	@Override
	void setupLayout() {
		logger.info("ENTERING=> applyCustomFonts()");
		applyRegularFontToViews(toViewArray(noInternetDetail));
		logger.info("EXITING=> applyCustomFonts()");
	}

	@Override
	void setupBehavior() {
		logger.info("ENTERING=> viewEventHandling()");
		tryAgainLayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showPermissionDeniedDialog();
			}
		});
		
		tryAgainButton.setOnTouchListener(new View.OnTouchListener() 
		{
			
			// Returns false so the touch is not consumed and the button's click listener still
			// fires on release.
			public boolean onTouch(View v, MotionEvent event) 
			{
				switch (event.getAction()) 
				{
					case MotionEvent.ACTION_DOWN:	
						tryAgainLayout.setBackgroundResource(R.drawable.btn_primary_pressed);
						break;
						
					case MotionEvent.ACTION_UP:
						tryAgainLayout.setBackgroundResource(R.drawable.btn_nine_primary);
						break;
				}				
				return false;
			}
		});
		tryAgainButton.setOnClickListener(new View.OnClickListener() 
		{	
			public void onClick(View v) 
			{
				showPermissionDeniedDialog();	
			}
		});
		
		logger.info("EXITING=> viewEventHandling()");
		
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * On key down method
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{

		switch (keyCode) 
		{

		case KeyEvent.KEYCODE_BACK:
			// Returns false without calling super.onKeyDown, so the back key gets none of the
			// Activity's default handling here.
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	
}
