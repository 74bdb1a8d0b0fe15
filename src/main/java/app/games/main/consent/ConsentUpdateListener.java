package app.games.main.consent;

import com.altelix.bomg.GameActivity3;

import b.c.b.a.h.e.w1;

/**
 * Called when the consent information is up to date. The app shows no personalised ads, so no
 * consent form is ever loaded from here.
 */
public class ConsentUpdateListener implements Runnable {

    public final w1 consentInformation;
    public final GameActivity3 activity;

    public ConsentUpdateListener(w1 consentInformation, GameActivity3 activity) {
        this.consentInformation = consentInformation;
        this.activity = activity;
    }

    @Override
    public void run() {
    }
}
