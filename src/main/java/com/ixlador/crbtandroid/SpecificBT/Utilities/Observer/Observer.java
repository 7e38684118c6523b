/*
 * Observer base: subclasses implement update, receiving a Subject and message text.
 */
package com.ixlador.crbtandroid.SpecificBT.Utilities.Observer;

public abstract class Observer {
    public abstract void update(Subject subject, String message);
}
