/*
 * Spinner entry that pairs an id with the name shown for it.
 */
package com.prideren.common;

import androidx.annotation.NonNull;

public class EESSpinnerItem implements Comparable<EESSpinnerItem> {

    public String displayName;

    public String itemId;

    public EESSpinnerItem(String id, String name){
        this.itemId=id;
        this.displayName=name;
    }

    /**
     * Items render as their display name wherever they are shown through toString.
     */
    public String toString(){
        return displayName;
    }

    @Override
    public int compareTo(@NonNull EESSpinnerItem o) {
        // Ordering uses case-sensitive String.compareTo on names, so "Zoo" sorts before "apple".
        return this.displayName.compareTo(o.displayName);
    }
}
