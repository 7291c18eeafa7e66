/*
 * Starts the shared card activity with the "fruit" catalog, which is set before the superclass's
 * onCreate runs.
 */
package org.norravex.babycard.fruit;

import android.os.Bundle;

import com.norravex.android.card.CardActivity;

public class BabyCard extends CardActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	setCatalog("fruit");
        super.onCreate(savedInstanceState);
    }
}
