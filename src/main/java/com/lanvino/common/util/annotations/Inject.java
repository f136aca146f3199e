package com.lanvino.common.util.annotations;

import com.lanvino.common.controller.settings.ESetting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a view field that AnnotationParser fills from the screen layout (the view with the given
 * id) and colors: the background with the back setting, or, with inv, the view itself in the
 * contrast color of that background.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Inject {
	/** Id of the view in the layout. */
	int id();

	/** Color setting of the background; ColorTransparent leaves the view uncolored. */
	ESetting back() default ESetting.ColorTransparent;

	/** Fades from the pressed color back to the normal one. */
	boolean fade() default false;

	/** Inverse coloring: the view gets the contrast color of the background. */
	boolean inv() default false;

	/** Tag set on the view; 0 leaves the view's tag as it is. */
	int tag() default 0;
}
