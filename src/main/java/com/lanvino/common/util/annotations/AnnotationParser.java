package com.lanvino.common.util.annotations;

import android.view.View;
import android.view.ViewGroup;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.coloring.ColoringData;
import com.lanvino.common.util.coloring.ColoringHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Fills the @Inject fields of an object with the views of a layout and colors those views.
 */
public class AnnotationParser {
	/**
	 * The views come from layout.findViewById, so an id missing from the layout leaves that field
	 * unset with a warning.
	 */
	private static final String LOG_TAG = "AnnotationParser";

	/**
	 * @param target object whose @Inject fields are set
	 * @param layout layout holding the views
	 * @param withSuperclasses also parse the fields declared in the target's superclasses
	 */
	public static void parse(Object target, ViewGroup layout, boolean withSuperclasses) {
		// With no target or no layout nothing is injected and nothing is colored.
		if (target == null || layout == null)
			return;

		List<ColoringData> mapping = new ArrayList<ColoringData>();
		Class<?> cls = target.getClass();
		// The walk starts at the runtime class and stops before Object, whose fields are never
		// parsed.
		while (cls != null && cls != Object.class) {
			for (Field field : cls.getDeclaredFields()) {
				Inject inject = field.getAnnotation(Inject.class);
				if (inject == null)
					continue;

				View view = layout.findViewById(inject.id());
				if (view == null) {
					Log.w(LOG_TAG, "No view for @Inject field " + field.getName());
					continue;
				}
				try {
					// setAccessible lets private @Inject fields be set as well.
					field.setAccessible(true);
					field.set(target, view);
				} catch (Exception e) {
					// A field of another type than the view is left unset.
					Log.e(LOG_TAG, "Could not inject field " + field.getName(), e);
					continue;
				}
				if (inject.tag() != 0)
					view.setTag(inject.tag());
				if (inject.back() != ESetting.ColorTransparent)
					mapping.add(new ColoringData(inject.id(), null, inject.back(),
							inject.inv() ? ColoringHelper.EColoringMode.Inverse : ColoringHelper.EColoringMode.Simple,
							inject.fade()));
			}
			// Without withSuperclasses only the fields declared by the runtime class itself are
			// parsed, not the inherited ones.
			if (!withSuperclasses)
				break;
			cls = cls.getSuperclass();
		}

		// Coloring runs once, after every field, over all the views collected.
		if (!mapping.isEmpty())
			ColoringHelper.colorViews(layout, mapping);
	}
}
