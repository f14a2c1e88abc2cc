// Stand-in for the com.hint tooltip library (not served): a popup by its anchor view with the text
// on the given colour, dismissed by a click on it or a touch outside, as set.
package com.hint;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class Tooltip {

	public static class Builder {
		private final Context context;
		private final View anchor;
		private String text = "";
		private int color;
		private boolean dismissOnClick;
		private boolean cancelable;

		public Builder(Context context, View anchor) {
			this.context = context;
			this.anchor = anchor;
		}

		public Builder text(String text) {
			this.text = text;
			return this;
		}

		public Builder color(int color) {
			this.color = color;
			return this;
		}

		public Builder dismissOnClick(boolean dismissOnClick) {
			this.dismissOnClick = dismissOnClick;
			return this;
		}

		public Builder cancelable(boolean cancelable) {
			this.cancelable = cancelable;
			return this;
		}

		public void show() {
			TextView content = new TextView(context);
			content.setText(text);
			content.setPadding(16, 16, 16, 16);
			final PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			popup.setBackgroundDrawable(new ColorDrawable(color));
			popup.setOutsideTouchable(cancelable);
			if (dismissOnClick) {
				content.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						popup.dismiss();
					}
				});
			}
			popup.showAsDropDown(anchor);
		}
	}
}
