package com.torrazo.ui.dashboard.widgets;

/**
 * Represents a simple drawable round LED control with a label and fixed number of states.
 */
public class Led extends Widget {
    /**
     * Starts with a null state; the constructor then sets RED_OFF.
     */
    private LedModel model = new LedModel("", null);
    private LedView view = new LedView(model);
    
    /** The type name for instantiating the Led widget in the tcl layer. */
    public static final String TYPENAME = "led";
    
    Led() {
        super();
        setComponent(view);
        setText("led");
        setColor(LedModel.LedState.RED_OFF.toString());
    }
    
    /**
     * Sets the state of the LED by providing any name from the LedState enum
     * @param color a valid String in the LedState enum to determine the new state of the LED
     * @throws <code>IllegalArgumentException</code> if color is not a valid state
     */
    public void setColor(String color) {
        try {
            // Case-insensitive, so "green" and "GREEN" both select GREEN.
            LedModel.LedState s = LedModel.LedState.valueOf(color.toUpperCase());
            model.setState(s);
        } catch (IllegalArgumentException e) {
           // Rethrown with the rejected value in the message.
           throw new IllegalArgumentException(color + " is not a valid option");
        }
    }
    
    /**
     * Gets the name of the current state of this LED control
     * @return the name of the current state
     */
    public String getColor() {
        // Lower case, which setColor accepts back unchanged.
        return model.getState().name().toLowerCase();
    }
    
    /**
     * Sets the name of this LED control
     * @param name the name to set for this LED
     */
    public void setText(String name) {
        model.setName(name);
    }
    
    /**
     * Gets the name of this LED control
     * @return the name of this LED control
     */
    public String getText() {
        return model.getName();
    }
}
