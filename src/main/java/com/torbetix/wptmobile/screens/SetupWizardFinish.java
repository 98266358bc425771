/*
 * Shows the last setup wizard screen. The title bar is stripped down to the title text, and the
 * screen shows the finish message and a finish button that starts TransactionScreen. The back key
 * is swallowed in onKeyDown, so the button is the only way forward from here.
 */
package com.torbetix.wptmobile.screens;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torbetix.wptmobile.context.ContextManager;
import com.torbetix.wptmobile.logging.LogConfigurator;
import com.torbetix.wptmobile.util.ActivityLauncher;

import org.apache.log4j.Logger;

import yes.worldpaytotal.R;

/**
 * Displays set up wizard approval.
 */
public class SetupWizardFinish extends BaseActivity {
	
	/** The finish button. */
	private Button finishBtn = null;

	/** The logger. */
	private Logger logger = null;

	/** The finish text. */
	private TextView finishText = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	void setupViews() {
		enableCustomTitle();
		setContentView(R.layout.set_up_wizard_finish);
	}

	/**
	 * Initialize the logger and register the screen.
	 */
	@Override
	void setupListeners() {
		logger = LogConfigurator.getLogger("SetupWizardFinish=>");
		logger.info("ENTERING=> init()");

		ContextManager.setContext(this);
		// setupToolbar and the finish button read ContextManager.getContext(), so the context is
		// set to this screen here.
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
		torbetixLogo.setVisibility(View.GONE);
	}

	/**
	 * Find the views and fill in the finish text.
	 */
	@Override
	void setupToolbar() {
		logger.info("ENTERING=> createUI()");

		finishBtn = (Button) findViewById(R.id.finish_btn);
		finishText = (TextView) findViewById(R.id.finish_text);

		final float scale = getResources().getDisplayMetrics().density;
		// Converts 12 dp to pixels, rounding to nearest: at density 2.0, 12 × 2.0 + 0.5 = 24.5,
		// which the int cast truncates to 24.
		int pixels = (int) (12 * scale + 0.5f);
		textLabel.setPadding(pixels, 0, 0, 0);

		finishText.setTextSize(16);
		finishText.setText(ContextManager.getContext().getString(R.string.wpt_finish_text));
		finishBtn.setBackgroundResource(R.drawable.btn_nine_primary);
		logger.info("EXITING=> createUI()");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void setupLayout() {
		logger.info("ENTERING=> applyCustomFonts()");

		applyRegularFontToViews(toViewArray(finishText));
		logger.info("EXITING=> applyCustomFonts()");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	void setupBehavior() {
		logger.info("ENTERING=> viewEventHandling()");

		finishBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Launches from the shared context, which setupListeners set to this screen; this
				// screen is not finished afterwards.
				ActivityLauncher.startActivity2(ContextManager.getContext(), TransactionScreen.class);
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true for the back key marks it as handled, so the default back behaviour never
		// runs.
		return (keyCode == KeyEvent.KEYCODE_BACK) ? true : super.onKeyDown(keyCode, event);
	}
}
