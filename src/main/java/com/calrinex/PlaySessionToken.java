/*
 * Token whose equality and hash rest only on one random int drawn at construction.
 */
package com.calrinex;

import java.util.Random;

public class PlaySessionToken {
    private int hash;
    public PlaySessionToken() {
        hash = new Random().nextInt();
    }
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof PlaySessionToken)) return false;
        // Two tokens are equal exactly when their drawn ints match.
        return hashCode() == o.hashCode();
    }
    @Override
    public int hashCode() {
        return hash;
    }    
}
