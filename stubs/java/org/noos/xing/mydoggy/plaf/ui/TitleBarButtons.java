/* Stand-in for MyDoggy's TitleBarButtons (not the real MyDoggy library): the button strip of a tool
 * window title bar; implementations are components. */
package org.noos.xing.mydoggy.plaf.ui;

public interface TitleBarButtons {
}
