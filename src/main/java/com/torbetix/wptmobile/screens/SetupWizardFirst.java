/*
 * Screen with a single Next button, with the work split across BaseActivity's setup hooks.
 * setupListeners creates the logger and registers the screen, setupToolbar finds the views and
 * pads the title, and setupBehavior wires Next. The logger exists only after setupListeners, so
 * the hooks that log depend on it running first.
 */
package com.torbetix.wptmobile.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.util.ActivityLauncher;

import org.apache.log4j.Logger;

import yes.worldpaytotal.R;

/**
 * First step of the set-up wizard, opened by Login on first use. Next opens DeviceListActivity to
 * pair the card reader; this screen stays below it, so the device list's back step returns here.
 */
public class SetupWizardFirst extends BaseActivity {

	/** The next button. */
	private Button nextBtn = null;

	/** The instruction text. */
	private TextView wizardText = null;

	/** The logger. */
	private Logger logger = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	void setupViews() {
		enableCustomTitle();
		setContentView(R.layout.set_up_wizard_first);
	}

	/**
	 * Initialize the logger and register the screen.
	 */
	@Override
	void setupListeners() {
		logger = LogConfigurator.getLogger("SetupWizardFirst=>");
		logger.info("ENTERING=> init()");

		ContextManager.setContext(this);
		ContextManager.activities.add(this);
	}

	/**
	 * Set up the title bar.
	 */
	@Override
	void setupData() {
		initToolbarViews();
		torbetixIconLayout.setVisibility(View.GONE);
		icon.setVisibility(View.GONE);
		backButton.setVisibility(View.GONE);
		textLabel.setText(getResources().getString(R.string.title_setup_wizard));
		// With the icon, logo and back button all hidden, only the title is left, which is why
		// setupToolbar pads it.
		torbetixLogo.setVisibility(View.GONE);
	}

	/**
	 * Find the views.
	 */
	@Override
	void setupToolbar() {
		logger.info("ENTERING=> createUI()");

		nextBtn = (Button) findViewById(R.id.wizard_next_btn);
		wizardText = (TextView) findViewById(R.id.wizard_first_text);

		// Converts 12dp to pixels with rounding, as the back button and icons are hidden.
		int pixels = (int) (12 * getResources().getDisplayMetrics().density + 0.5f);
		// Only the left padding is set. At density 1.5, for example, 12 * 1.5 + 0.5 = 18.5, which
		// the cast cuts to 18 pixels.
		textLabel.setPadding(pixels, 0, 0, 0);

		nextBtn.setBackgroundResource(R.drawable.btn_nine_primary);
		logger.info("EXITING=> createUI()");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void setupLayout() {
		logger.info("ENTERING=> applyCustomFonts()");
		// Only the instruction text gets the regular font.
		applyRegularFontToViews(toViewArray(wizardText));
		logger.info("EXITING=> applyCustomFonts()");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void setupBehavior() {
		logger.info("ENTERING=> viewEventHandling()");

		nextBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap starts the device list again, and nothing here blocks a second tap.
				ActivityLauncher.startActivity2(SetupWizardFirst.this, DeviceListActivity.class);
			}
		});

		logger.info("EXITING=> viewEventHandling()");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// Back from the device list makes this screen the current context again.
		ContextManager.setContext(this);
	}
}
