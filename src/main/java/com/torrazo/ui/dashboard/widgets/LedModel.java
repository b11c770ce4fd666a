/*
 * Holds an LED's name and current state, each state carrying the color it is drawn with, and
 * notifies registered observers after every change to either. The constructor sets both fields
 * without notifying observers.
 */
package com.torrazo.ui.dashboard.widgets;

import java.awt.Color;
import java.util.Observable;

/**
 * MVC model for the LED display
 */
class LedModel extends Observable {
    public enum LedState {
        RED_OFF(new Color(80,0,0)), RED(new Color(200,0,0)), YELLOW_OFF(new Color(80, 50, 0)), YELLOW(new Color(255, 191, 0)), 
        GREEN_OFF(new Color(0, 80, 0)), GREEN(new Color(0, 200, 0)), BLUE_OFF(new Color(0, 0, 80)), BLUE(new Color(0, 0, 255)),
        BLACK(new Color(30,30,30));
        
        private Color color;

        private LedState(Color color) {
            this.color = color;
        }
        
        public Color getColor() {
            return color;
        }
    }
    
    /**
     * The BLUE initializer is overwritten by the constructor, so a null initialState leaves state
     * null.
     */
    private LedState state = LedState.BLUE;
    private String name;

    public LedModel(String name, LedState initialState) {
        this.state = initialState;
        this.name = name;
    }
    
    public void setState(LedState state) {
       this.state = state;
       // Observable notifies observers only after setChanged, so dropping this line silences
       // updates.
       setChanged();
       notifyObservers();
    }

   public LedState getState() {
      return state;
   }
   
   public void setName(String name) {
      this.name = name;
      setChanged();
      notifyObservers();
   }
   
   public String getName() {
      return name;
   }
}
