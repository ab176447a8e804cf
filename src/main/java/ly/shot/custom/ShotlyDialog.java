/*
 * Assembles a dialog in the ShotlyDialog style from the shotly_dialog layout, which holds a
 * FrameLayout body and a single button. Builder setters store a body view, button text and click
 * listener, and each returns the builder so calls can be chained. create() reads the stored values
 * when it runs and fills the layout; show() calls create() and then displays the result. Setters
 * called after create() do not change a dialog that is already built.
 */
package ly.shot.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import ly.shot.R;

public class ShotlyDialog extends Dialog {

	public ShotlyDialog(Context context) {
		super(context);
	}

	public ShotlyDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Holds the settings until create(); one builder can build several dialogs, and these share
	 * the same content view instance.
	 */
	public static class Builder {
		private Context mContext;
		private String mButtonText;
		private View mContentView;

		/**
		 * Called with the built dialog and BUTTON_POSITIVE when the button is clicked; null leaves
		 * the button without a click action.
		 */
		DialogInterface.OnClickListener mPositiveButtonClickListener;

		public Builder(Context context) {
			this.mContext = context;
		}

		/**
		 * Set a custom content view for the Dialog.
		 * 
		 * @param v
		 * @return
		 */
		public Builder setContentView(View v) {
			this.mContentView = v;
			return this;
		}

		public Builder setContentView(int layoutId) {
			// Inflated with no parent, so the root's own layout params are dropped; create()
			// attaches it with WRAP_CONTENT in both directions.
			this.mContentView = View.inflate(mContext, layoutId, null);
			return this;
		}

		/**
		 * Set the positive button resource and it's listener
		 * 
		 * @param positiveButtonText
		 * @param listener
		 * @return
		 */
		public Builder setButton(int positiveButtonText, android.content.DialogInterface.OnClickListener listener) {
			// The resource is turned into a String here, in the builder's Context; a later call to
			// either setButton replaces both text and listener.
			this.mButtonText = mContext.getText(positiveButtonText).toString();
			this.mPositiveButtonClickListener = listener;
			return this;
		}

		public Builder setButton(String positiveButtonText,
				android.content.DialogInterface.OnClickListener listener) {
			// Null or empty text makes create() hide the button.
			this.mButtonText = positiveButtonText;
			this.mPositiveButtonClickListener = listener;
			return this;
		}

		public ShotlyDialog create() {
			final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final ShotlyDialog dialog = new ShotlyDialog(mContext, R.style.ShotlyDialog);
			View layout = inflater.inflate(R.layout.shotly_dialog, null);
			FrameLayout content = (FrameLayout) layout.findViewById(R.id.content);
			Button button = (Button) layout.findViewById(R.id.button);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// Set the Positive button
			if (!TextUtils.isEmpty(mButtonText)) {
				button.setText(mButtonText);
				if (mPositiveButtonClickListener != null) {
					button.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// The dialog is not dismissed here, so the listener must dismiss it
							// itself if it should close.
							mPositiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
						}
					});
				}
			} else {
				// if no confirm button just set the visibility to GONE
				button.setVisibility(View.GONE);
			}

			// With no content view set, the FrameLayout keeps whatever children the layout file
			// gives it.
			if (mContentView != null) {
				// add the contentView to the dialog body
				content.removeAllViews();
				// Existing children are removed first, so the given view replaces the layout's
				// body rather than being added beside it.
				content.addView(mContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			dialog.setContentView(layout);
			return dialog;
		}

		/**
		 * Create the dialog and show it.
		 * 
		 * @return
		 */
		public ShotlyDialog show() {
			ShotlyDialog sd = create();
			sd.show();
			return sd;
		}
	}
}
