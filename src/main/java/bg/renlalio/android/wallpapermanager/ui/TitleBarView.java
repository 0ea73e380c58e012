/*
 * Inflates the header layout into this bar and configures it from the hosting activity. If that
 * activity declares no parent activity, the settings button opens SettingsActivity and the back
 * view is hidden. Otherwise the home view navigates up and settings is hidden. Both constructors
 * call init, which reaches the activity by casting the context, so the bar must be created with an
 * Activity as its context.
 */
package bg.renlalio.android.wallpapermanager.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NavUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import bg.renlalio.android.wallpapermanager.R;

public class TitleBarView extends LinearLayout {

	public TitleBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TitleBarView(Context context) {
		super(context);
		init();
	}

	private void init()
	{
		this.inflate(this.getContext(), R.layout.header_menu, this);
		String parentActivityName = NavUtils.getParentActivityName(this.getActivity());
		// Null or empty means this is a top-level screen, so it gets settings instead of up
		// navigation.
		if (parentActivityName == null || parentActivityName.length() <= 0)
		{
			// The listener fields are already assigned here because field initializers run after
			// super() returns and before init() in the constructor body.
			this.findViewById(R.id.settings).setOnClickListener(openSettings);
			this.findViewById(R.id.back).setVisibility(GONE);
		}
		else
		{
			View home = this.findViewById(R.id.home); 
			home.setOnClickListener(navigateBack);
			home.setClickable(true);
			this.findViewById(R.id.settings).setVisibility(GONE);
		}
	}	

	private View.OnClickListener navigateBack = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			NavUtils.navigateUpFromSameTask(TitleBarView.this.getActivity());
		}
	};

	private View.OnClickListener openSettings = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Context context = TitleBarView.this.getContext();
			Intent intent = new Intent(context, SettingsActivity.class);
			context.startActivity(intent);
		}
	};

	private Activity getActivity()
	{
		// Throws ClassCastException when the view is inflated with a non-Activity context.
		return (Activity)this.getContext();
	}
}
