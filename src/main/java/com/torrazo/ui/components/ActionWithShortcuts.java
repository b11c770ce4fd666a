package com.torrazo.ui.components;

import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.KeyStroke;

/**
 * An action whose mnemonic and accelerator are given as text: the mnemonic is the first character
 * ("L"), the accelerator a key stroke description ("control O"). Empty texts set nothing.
 */
public abstract class ActionWithShortcuts extends AbstractAction {

    public ActionWithShortcuts(String name) {
        super(name);
    }

    public ActionWithShortcuts(String name, String mnemonic, String accelerator) {
        super(name);
        setMnemonic(mnemonic);
        setAcceleratorKey(accelerator);
    }

    public void setAcceleratorKey(String accelerator) {
        KeyStroke keyStroke = accelerator == null ? null : KeyStroke.getKeyStroke(accelerator);
        if (keyStroke != null) {
            putValue(ACCELERATOR_KEY, keyStroke);
        }
    }

    public void setMnemonic(String mnemonic) {
        if (mnemonic != null && mnemonic.length() > 0) {
            putValue(MNEMONIC_KEY, KeyEvent.getExtendedKeyCodeForChar(mnemonic.charAt(0)));
        }
    }
}
