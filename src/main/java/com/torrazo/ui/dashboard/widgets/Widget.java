/*
 * Base class for dashboard widgets: a subclass constructor supplies the Swing component through
 * setComponent, and enabled, visible and tooltip calls go straight to it. Size and expand setters
 * first report the new value to the owning Group, which setGroup must have set, and only then
 * store it for the getter. The static getTypename reads each subclass's TYPENAME constant by
 * reflection, and WidgetFactory registers each class under that name.
 */
package com.torrazo.ui.dashboard.widgets;

import com.torrazo.systemconsole.internal.core.SystemConsole;

import java.awt.Component;

import javax.swing.JComponent;

abstract public class Widget {

	/**
	 * TYPENAME is a required field in each extending class of {@code Widget}.
	 */
	private static final String TYPENAME_STR = "TYPENAME";
	
	/**
	 * Extract TYPENAME from the class
	 * @param klzz the widget class
	 * @return typename
	 */
	public static String getTypename(Class<? extends Widget> klzz) {
		String errorMsg = "Constant TYPENAME shold be given a value in " + klzz.getCanonicalName();
		try {
			// No need cast to Object for arg passing since the variable is
			// static, it won't depend on the object that invoke it,
			// assume that TYPENAME is a public static string
			String typeName =  klzz.getDeclaredField(TYPENAME_STR).get(null).toString();
			return typeName;
		} catch (SecurityException e) {
			// Each reflection failure is rethrown as an unchecked IllegalStateException whose
			// message names the class.
			throw new IllegalStateException(errorMsg, e);
		} catch (NoSuchFieldException e) {
			throw new IllegalStateException(errorMsg, e);
		} catch (IllegalArgumentException e) {
			throw new IllegalStateException(errorMsg, e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(errorMsg, e);
		}
	}

	/**
	 * Set by the subclass constructor; the enabled, visible, tooltip and toString methods all need
	 * it non-null.
	 */
	private Component component;

	/**
	 * Assigned by setGroup; every size and expand setter calls into it before storing its own
	 * field.
	 */
	private Group group;
	private String maxHeight;
	private String maxWidth;
	private String minHeight;
	private String minWidth;
	private String preferredHeight;
	private String preferredWidth;

	private boolean expandableX;
	private boolean expandableY;

	final public void setMaxHeight(String height) {
		// The group is told first, so if it throws, maxHeight keeps its old value; the other size
		// setters follow the same order. Sizes stay strings here and are not parsed.
		this.group.updateDimension(this, "height", height, Group.DimensionType.MAX);
		this.maxHeight = height;
	}

	final public String getMaxHeight() {
		return this.maxHeight;
	}

	final public void setMaxWidth(String width) {
		this.group.updateDimension(this, "width", width, Group.DimensionType.MAX);
		this.maxWidth = width;
	}

	public String getMaxWidth() {
		return this.maxWidth;
	}

	final public void setMinHeight(String height) {
		this.group.updateDimension(this, "height", height, Group.DimensionType.MIN);
		this.minHeight = height;
	}

	public String getMinHeight() {
		return this.minHeight;
	}

	final public void setMinWidth(String width) {
		this.group.updateDimension(this, "width", width, Group.DimensionType.MIN);
		this.minWidth = width;
	}

	public String getMinWidth() {
		return this.minWidth;
	}

	final public void setPreferredHeight(String height) {
		this.group.updateDimension(this, "height", height, Group.DimensionType.PRE);
		this.preferredHeight = height;
	}

	public String getPreferredHeight() {
		return this.preferredHeight;
	}

	final public void setPreferredWidth(String width) {
		this.group.updateDimension(this, "width", width, Group.DimensionType.PRE);
		this.preferredWidth = width;
	}

	public String getPreferredWidth() {
		return this.preferredWidth;
	}

	final public void setExpandable(boolean shouldExpand) {
		// The group is updated first, then expandableX and expandableY, which getExpandable
		// reads.
		this.group.updateExpand(this, shouldExpand);
		this.expandableX = shouldExpand;
		this.expandableY = shouldExpand;
		SystemConsole
				.logWarning("Property expandable is deprecated. Please use a combination of expandableX and expandableY.");
	}

	public boolean getExpandable() {
		// True only when both axes are expandable; for example, after setExpandableX(true) alone
		// it stays false.
		return this.expandableX && this.expandableY;
	}

	final public void setExpandableX(boolean shouldExpand) {
		this.group.updateExpandX(this, shouldExpand);
		this.expandableX = shouldExpand;
	}

	public boolean getExpandableX() {
		return this.expandableX;
	}

	final public void setExpandableY(boolean shouldExpand) {
		this.group.updateExpandY(this, shouldExpand);
		this.expandableY = shouldExpand;
	}

	public boolean getExpandableY() {
		return this.expandableY;
	}

	public void setEnabled(boolean enabled) {
		this.component.setEnabled(enabled);
	}

	public boolean getEnabled() {
		return this.component.isEnabled();
	}

	public void setVisible(boolean visible) {
		this.component.setVisible(visible);
	}

	public boolean getVisible() {
		return this.component.isVisible();
	}

    final public void setToolTip(String tip) {
        // For a plain AWT component the tip is dropped, and getToolTip returns an empty string.
        if (this.component instanceof JComponent)
            ((JComponent) component).setToolTipText(tip);
    }

    final public String getToolTip() {
        if (this.component instanceof JComponent)
            return ((JComponent) component).getToolTipText();
        else
            return "";
    }

	final public Component getComponent() {
		return this.component;
	}

	final void setGroup(Group g) {
		this.group = g;
	}

	protected final void setComponent(Component c) {
		this.component = c;
	}

	@Override
	public String toString() {

		// Uses the component's name rather than any widget property.
		return this.getComponent().getName();
	}
}
