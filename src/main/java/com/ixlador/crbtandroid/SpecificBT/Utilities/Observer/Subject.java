/*
 * Collects attached observers in an ArrayList, in attach order, duplicates kept, in a protected
 * field.
 */
package com.ixlador.crbtandroid.SpecificBT.Utilities.Observer;

import java.util.ArrayList;
import java.util.List;

public class Subject {
    protected List<Observer> observers = new ArrayList<>();

    public void attach(Observer observer) {
        observers.add(observer);
    }
}
