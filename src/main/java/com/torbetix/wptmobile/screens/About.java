/*
 * Shows the installed app version on a static screen and, when opened from Login, reopens Login on
 * exit. BaseActivity's setup hooks fill it in: setupListeners creates the logger and reads the
 * fromLogin extra, setupToolbar finds the views and writes the version name, and setupLayout
 * applies the font to the label. The logger and label must exist before the later hooks use them.
 */
package com.torbetix.wptmobile.screens;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.logging.LogConfigurator;

import org.apache.log4j.Logger;

import yes.worldpaytotal.R;

public class About extends BaseActivity {
	private TextView appVersionEditText = null;
	private String appVersion = null;

	private Logger logger = null;

	private TextView appVersionLabel = null;

	/**
	 * True only when the launching intent carried fromLogin as true; it decides whether leaving
	 * reopens Login.
	 */
	private boolean fromLogin = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			exitScreen();
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void back(final View view) {
		exitScreen();
	}

	/**
	 * Shared by the back key and the back button: Login is started first when needed, then this
	 * screen finishes.
	 */
	private void exitScreen() {
		if (fromLogin) {
			startActivity(new Intent(About.this, Login.class));
		}
		finish();
	}

	@Override
	void setupViews() {
		enableCustomTitle();
		setContentView(R.layout.about);
	}

	@Override
	void setupListeners() {

		logger = LogConfigurator.getLogger("About=>");
		ContextManager.setContext(this);
		ContextManager.activities.add(this);

		fromLogin = getIntent().getBooleanExtra("fromLogin", false);
	}

	@Override
	void setupData() {
		initToolbarViews();
		torbetixIconLayout.setVisibility(View.VISIBLE);
		textLabel.setText(getString(R.string.about_heading));
	}

	@Override
	void setupToolbar() {
		logger.info("ENTERING=> createUI()");

		appVersionEditText = (TextView) findViewById(R.id.appVersionEditText);
		appVersionLabel = (TextView) findViewById(R.id.appVersionText);

		try {
			// The version name comes from the package manager entry for this app's own package; if
			// the lookup fails, the field keeps its layout text and the error is only logged.
			appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			appVersionEditText.setText(appVersion);
		} catch (final PackageManager.NameNotFoundException e) {
			logger.error("NameNotFoundException in createUI() ::" + e);
		}

		logger.info("EXITING=> createUI()");
	}

	@Override
	void setupBehavior() {
	}

	@Override
	void setupLayout() {

		logger.info("ENTERING=> applyCustomFonts()");
		applyRegularFontToViews(toViewArray(appVersionLabel));
		logger.info("EXITING=> applyCustomFonts()");

	}
}
