/*
 * Lets a component report whether its colours or font were set explicitly.
 */
package org.dratedor.gui;

public abstract interface PBMCustomGui {
    abstract public boolean isCustomColor();
    abstract public boolean isCustomFont();
}
