/*
 * Keeps one eagerly built instance that maps each widget type name to its class, reading the name
 * from the class's TYPENAME when registering. create looks a name up and builds a fresh widget by
 * reflection through its no-argument constructor. availableTypes returns the registered names
 * sorted.
 */
package com.torrazo.ui.dashboard.widgets;

import com.torrazo.utilities.AltString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WidgetFactory {

	private static WidgetFactory instance = new WidgetFactory();
	
	public static WidgetFactory getInstance() { return instance; }
	
	private Map<String, Class<? extends Widget>> widgetClasses = new HashMap<String, Class<? extends Widget>>();
	
	private WidgetFactory() {
		this.register(Led.class);
		this.register(Group.class);
		this.register(LabelWidget.class);
		this.register(Dial.class);
		this.register(ButtonWidget.class);
		this.register(TextWidget.class);
		this.register(TimeChartWidget.class);
		this.register(ComboBoxWidget.class);
		this.register(TabbedGroup.class);
		this.register(CheckBoxWidget.class);
		this.register(TableWidget.class);
		this.register(BarChartWidget.class);
		this.register(LineChartWidget.class);
		this.register(PieChartWidget.class);
		this.register(FileChooserButtonWidget.class);
		this.register(ListWidget.class);
		this.register(TextFieldWidget.class);
		this.register(XYChartWidget.class);
	}
	
	public Widget create(String type) {
		// Lookup is exact and case-sensitive, so "Table" fails where "table" succeeds.
		Class<? extends Widget> klass = widgetClasses.get(type);
		
		if(klass == null) {
			// Names in this message come in HashMap iteration order, unlike the sorted list from
			// availableTypes.
			throw new UnsupportedOperationException("widget type: " + type + " doesn't exist. Available types are: " + AltString.join(widgetClasses.keySet(), ",") + ".");
		}
		
		try {
			return klass.newInstance();
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
	
	public List<String> availableTypes() {
		List<String> available = new ArrayList<String>(widgetClasses.keySet());
		Collections.sort(available);
		return available;
	}
	
	private void register(Class<? extends Widget> klass) {
		// A second class with the same type name replaces the first in the map; for example
		// TableWidget is stored under "table".
		widgetClasses.put( Widget.getTypename(klass), klass);
	}
}
