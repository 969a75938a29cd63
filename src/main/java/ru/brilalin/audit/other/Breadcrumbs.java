/*
 * Static helper that appends an empty View, wrapping its content in width and matching its parent
 * in height, to the crumbs_holder LinearLayout found inside the given layout.
 */
package ru.brilalin.audit.other;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ru.brilalin.audit.R;

public class Breadcrumbs {

	public static void addCrumb(Context context, LinearLayout layout) {
		// The given layout must contain a crumbs_holder that is a LinearLayout, otherwise the cast
		// or the addView call fails.
		LinearLayout myBackgroundHolder = (LinearLayout) layout.findViewById(R.id.crumbs_holder);
		View myBackground = new View(context);
		LinearLayout.LayoutParams backgroundParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
		myBackground.setLayoutParams(backgroundParams);
		myBackgroundHolder.addView(myBackground);
	}

	public static void deleteCrumb() {
	}
}
